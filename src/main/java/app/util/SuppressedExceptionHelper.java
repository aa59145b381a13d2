/*
 * Attaches one throwable to another as suppressed, through a Throwable.addSuppressed method looked
 * up by reflection, and supplies a fallback random source. The lookup runs once, when the nested
 * holder class is first used, and caches the found methods in static fields. Any failure while
 * checking the arguments or invoking the method is rethrown unchanged, without being declared.
 */
package app.util;

import kotlin.collections.ArraysKt;

import kotlin.jvm.internal.Intrinsics;

import kotlin.random.FallbackThreadLocalRandom;
import kotlin.random.Random;

import java.lang.reflect.Method;

public class SuppressedExceptionHelper {

    public void addSuppressed(Throwable cause, Throwable exception) {
        try {
            Intrinsics.checkNotNullParameter(cause, "cause");
            Intrinsics.checkNotNullParameter(exception, "exception");
            {

                // When the runtime offers no addSuppressed(Throwable), the cached method is null
                // and the call does nothing.
                Method method = SuppressedMethods.addSuppressedMethod;
                if (method != null) {
                    method.invoke(cause, exception);
                }
            }
        } catch (Throwable throwable) {
            // Rethrows the failure as-is, including checked ones from invoke such as
            // InvocationTargetException, rather than wrapping it.
            throw sneakyThrow(throwable);
        }
    }

    public Random createStrategy() {
        return new FallbackThreadLocalRandom();
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so this throws the original object unchecked; the
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }

    private static final class SuppressedMethods {
        public static final SuppressedMethods INSTANCE = new SuppressedMethods();

        public static final Method addSuppressedMethod;

        public static final Method getSuppressedMethod;

        static {
            Method[] throwableMethods = Throwable.class.getMethods();
            Intrinsics.checkNotNullExpressionValue(throwableMethods, "throwableMethods");
            int i = 0;
            Method method = null;
            int length = throwableMethods.length;
            while (true) {
                if (i < length) {
                    Method it = throwableMethods[i];
                    if (Intrinsics.areEqual(it.getName(), "addSuppressed")) {
                        Class<?>[] parameterTypes = it.getParameterTypes();
                        Intrinsics.checkNotNullExpressionValue(parameterTypes, "it.parameterTypes");
                        // singleOrNull yields null unless there is exactly one parameter, so only
                        // the one-argument overload taking Throwable matches.
                        if (Intrinsics.areEqual(ArraysKt.singleOrNull(parameterTypes), Throwable.class)) {
                            method = it;
                            break;
                        }
                    }
                    i++;
                } else {
                    method = null;
                    break;
                }
            }
            addSuppressedMethod = method;
            int length2 = throwableMethods.length;

            int i2 = 0;
            while (true) {
                if (i2 < length2) {
                    Method it2 = throwableMethods[i2];
                    // getSuppressed is matched on its name alone, and the first such public method
                    // is taken.
                    if (Intrinsics.areEqual(it2.getName(), "getSuppressed")) {
                        method = it2;
                        break;
                    }
                    i2++;
                } else {
                    method = null;
                    break;
                }
            }
            getSuppressedMethod = method;
        }
    }
}
