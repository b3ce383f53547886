package tesla3.ir.td740;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class CarTwoTest extends AppTest {

    @Test
    public void carTwoLogsInOverTheServerThenShowsItsMenu() {
        VehicleSelectActivity home = home();
        click(home, R.id.car2);
        khodro2 car2 = next(home, khodro2.class);
        click(car2, R.id.btnLogin);
        assertEquals("لطفاً سریال و توکن را وارد کنید", ShadowToast.getTextOfLatestToast());

        type(car2, R.id.edtUsername, SERIAL);
        type(car2, R.id.edtToken, TOKEN);
        click(car2, R.id.btnLogin);
        await(() -> car2.findViewById(R.id.btnCar) != null);
        assertEquals(SERIAL, prefs("login_2").getString("username", null));
        assertEquals(TOKEN, prefs("login_2").getString("token", null));
        assertNotNull(car2.findViewById(R.id.btnCamera));
    }
}
