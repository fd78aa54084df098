package mx.com.melmenia.wiicabparataxistas2

import android.content.Intent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    @Test
    fun abreComoLauncherConCorreoYContra() {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.inputViewCorreoLogin).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.inputViewContraLogin).visibility)
    }
}
