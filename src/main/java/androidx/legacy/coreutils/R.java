package androidx.legacy.coreutils;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
    }

    public static final class drawable {
        private drawable() {}
    }

    public static final class integer {
        private integer() {}
    }

    public static final class dimen {
        private dimen() {}
    }

    public static final class layout {
        private layout() {}
    }

    public static final class attr {
        private attr() {}
    }

    public static final class color {
        private color() {}
    }

    public static final class styleable {
        public static final int[] a = {
                0x010101a5, 0x0101031f, 0x01010647, 0x7f020003, 0x7f020019
        };
        public static final int[] b = {
                0x7f02000d, 0x7f02000e, 0x7f02000f, 0x7f020010, 0x7f020011, 0x7f020012, 0x7f020013
        };
        public static final int[] c = {
                0x01010532, 0x01010533, 0x0101053f, 0x0101056f, 0x01010570, 0x7f02000c, 0x7f020014,
                0x7f020015, 0x7f020016, 0x7f020023
        };
        public static final int[] d = {
                0x0101019d, 0x0101019e, 0x010101a1, 0x010101a2, 0x010101a3, 0x010101a4, 0x01010201, 0x0101020b,
                0x01010510, 0x01010511, 0x01010512, 0x01010513
        };
        public static final int[] e = {0x010101a5, 0x01010514};

        private styleable() {}
    }

    public static final class style {
        private style() {}
    }

    public static final class id {
        private id() {}
    }
}
