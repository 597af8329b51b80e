package androidx.lifecycle.runtime;

public final class R {
    private R() {}

    public static final class id {
        public static final int a = 0x7f070098;

        private id() {}
    }
}
