package androidx.browser;

public final class R {
    private R() {}

    public static final class id {
        public static final int a = 0x7f070048;
        public static final int b = 0x7f070049;

        private id() {}
    }

    public static final class layout {
        public static final int a = 0x7f090004;

        private layout() {}
    }

    public static final class dimen {
        public static final int a = 0x7f050008;
        public static final int b = 0x7f050009;

        private dimen() {}
    }

    public static final class color {
        private color() {}
    }

    public static final class xml {
        private xml() {}
    }

    public static final class string {
        public static final int a = 0x7f0d0025;

        private string() {}
    }
}
