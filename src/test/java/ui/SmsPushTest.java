package ui;

import org.junit.Test;

/** Push over SMS (the SMS stand-in): with HTTP polling off, bob's message reaches alice's open chat by itself. */
public class SmsPushTest {
    @Test
    public void messageArrivesByItself() throws Exception {
        TcpPushTest.arrivesByItself("SMSCIREnabled: 1");
    }
}
