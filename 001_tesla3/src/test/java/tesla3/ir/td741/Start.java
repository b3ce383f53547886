package tesla3.ir.td741;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import tesla3.start.Walker;

/** The app's start (README.md), not a test: mvn runs it only when asked with -Dtest=Start. Real graphics, as on a phone. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Walker.walk();
    }
}
