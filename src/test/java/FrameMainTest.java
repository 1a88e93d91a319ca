import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Needs a display, so .ci/run runs the tests under xvfb-run. */
public class FrameMainTest {
    
    @Test
    public void StartShowsThePanelLaidOut() {
        
        FrameMain frame = new FrameMain( new AppDtNetPis() );
        try {
            assertTrue( frame.PanelDownload.getHeight() > 0 );
        }
        finally {
            frame.dispose();
        }
    }
}
