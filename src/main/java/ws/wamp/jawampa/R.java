package ws.wamp.jawampa;

public final class R {

    public static final class string {
        public static final int APPLICATION_NAME = 2131820547;

        private string() {
        }
    }

    private R() {
    }
}
