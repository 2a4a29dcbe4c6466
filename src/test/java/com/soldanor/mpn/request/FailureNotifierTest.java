/*
 * Closes a started module's dispatcher, then submits a SuspendDevice request, built directly as a
 * Session2, whose Reply records results and error codes. Checks that the client gets exactly one
 * answer, MPN_UNAVAILABLE, even after the request is flushed again.
 */
package com.soldanor.mpn.request;

import static org.junit.Assert.assertEquals;

import com.soldanor.init.Logger;
import com.soldanor.mpn.ModuleFixture;
import com.soldanor.protocol.Reply;
import com.soldanor.requests.MpnRequest;
import com.soldanor.requests.RequestType;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class FailureNotifierTest {

    @Test
    public void requestToAStoppedModuleFailsOnce() throws Exception {
        // CopyOnWriteArrayList because the Reply may be called from another thread than the test's
        // while the test reads the list.
        List<String> answers = new CopyOnWriteArrayList<>();
        try (ModuleFixture module = new ModuleFixture(true).start()) {
            Dispatcher dispatcher = module.manager.getDispatcher();
            dispatcher.close();

            Session2 request = new Session2(RequestType.SuspendDevice, "device", MpnRequest.deviceOperation("device"),
                    null, null, new Reply() {
                        @Override
                        public void onResult(String result) {
                            answers.add(result);
                        }

                        @Override
                        public void onError(String code, String message) {
                            answers.add(code);
                        }
                    }, Logger.getLogger("test"));
            Dispatcher.submit(dispatcher, request);

            ModuleFixture.await("the client is told", () -> !answers.isEmpty());
            // Flushing after the first answer, then waiting 200 ms, gives a second answer time to
            // arrive. The final one-element check then catches any duplicate.
            request.flush();
            Thread.sleep(200);
        }
        // The assertion comes after the try block, so the module is already closed when the
        // answers are checked.
        assertEquals(List.of("MPN_UNAVAILABLE"), answers);
    }
}
