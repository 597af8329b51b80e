/*
 * Singleton provider that boxes ProvidersModule.provideInteger() into an Integer; no null check is
 * applied, since the module returns a primitive.
 */
package app.persistence;

import javax.inject.Provider;

public final class IntegerFactory implements Provider<Integer> {
    public static IntegerFactory create() {
        return IntegerHolder.INSTANCE;
    }

    public static int provideInteger() {
        return ProvidersModule.provideInteger();
    }

    @Override
    public Integer get() {
        return provideInteger();
    }

    private static final class IntegerHolder {
        private static final IntegerFactory INSTANCE = new IntegerFactory();
    }
}
