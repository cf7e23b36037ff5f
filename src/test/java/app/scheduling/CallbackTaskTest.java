/*
 * Checks CallbackTask kind 2 on an OptionalDependency. The provider becomes the delegate, the
 * waiting handler gets it once, and the pending handler is cleared.
 */
package app.scheduling;

import static org.junit.Assert.*;

import app.components.OptionalDependency;
import app.inject.ValueProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallbackTaskTest {

    @Test
    public void providingHandsTheProviderToTheWaitingHandler() {
        OptionalDependency dependency = new OptionalDependency();
        List<ValueProvider> handed = new ArrayList<>();
        // The list records every hand-off, so its contents show the handler ran exactly once.
        dependency.pendingHandler = handed::add;
        ValueProvider provider = () -> "value";

        new CallbackTask(dependency, provider, 2).run();
        assertSame(provider, dependency.delegate);
        assertNull(dependency.pendingHandler);
        assertEquals(List.of(provider), handed);
    }
}
