/*
 * Drives one FotoUtility attached to a LoginActivity through both ways of getting an image, and
 * checks what reaches a single listener. With CUALQUIERA, a chooser dialog appears, and its
 * gallery button starts a GET_CONTENT chooser for result. With CAMARA, the camera permission is
 * requested first; a denial shows an explanation whose accept button asks again, and a grant
 * launches ACTION_IMAGE_CAPTURE. Each result goes back in through procesarRequest or
 * procesarPermiso with the request code that was launched. The same FotoUtility and listener serve
 * the whole test, so every delivered Uri piles up in fotos in call order.
 */
package mx.com.melmenia.wiicabparataxistas2

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.MediaStore
import android.widget.Button
import android.widget.TextView
import mx.com.melmenia.funciones.Constantes
import mx.com.melmenia.funciones.interfaces.OnFotoCreateListener
import mx.com.melmenia.funciones.miscelaneos.FotoUtility
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class FotoUtilityTest : PruebaConServidor() {

    @Test
    fun eligeGaleriaOCamaraYEntregaElUri() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val fotos = mutableListOf<Uri?>()
        // Records every delivery, null included, so successes and failures can be checked by
        // position.
        val listener = object : OnFotoCreateListener { override fun onCreated(foto: Uri?) { fotos += foto } }
        val foto = FotoUtility(activity)

        foto.obtenerImagen(listener, Constantes.TIPOFOTO.CUALQUIERA)
        val dialogo = ShadowDialog.getLatestDialog()
        val galeria = dialogo.findViewById<Button>(R.id.buttonGaleriaDialogoElegirFoto)
        assertEquals("Galería", galeria.text.toString())
        assertEquals("Cámara", dialogo.findViewById<Button>(R.id.buttonCamaraDialogoElegirFoto).text.toString())
        galeria.performClick()
        // The chooser dialog must already be dismissed once the gallery button has run.
        assertFalse(dialogo.isShowing)
        // nextStartedActivityForResult pops the recorded launch; its code, 101, is the one fed
        // back to procesarRequest below.
        val pedida = shadowOf(activity).nextStartedActivityForResult
        assertEquals(101, pedida.requestCode)
        val selector = pedida.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_GET_CONTENT, selector.action)
        assertEquals("image/*", selector.type)

        // La galería responde con la imagen elegida, luego con una cancelación
        val elegida = Uri.parse("content://media/external/images/media/7")
        foto.procesarRequest(101, Activity.RESULT_OK, Intent().setData(elegida))
        foto.procesarRequest(101, Activity.RESULT_CANCELED, null)
        // RESULT_OK with data delivers that data Uri, while RESULT_CANCELED with a null intent
        // delivers null and shows the toast, so fotos ends as [elegida, null].
        assertEquals(listOf(elegida, null), fotos)
        assertEquals("No se pudo cargar la imagen", ShadowToast.getTextOfLatestToast())

        // Cámara sin permiso: se pide; al negarlo se explica y se vuelve a pedir
        foto.obtenerImagen(listener, Constantes.TIPOFOTO.CAMARA)
        val permiso = shadowOf(activity).lastRequestedPermission
        // The permission is not granted yet, so asking for the camera first requests CAMERA with
        // code 201 instead of launching anything.
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), permiso.requestedPermissions)
        assertEquals(201, permiso.requestCode)
        // The permission state is set to denied, and procesarPermiso gets PERMISSION_DENIED, so
        // the two agree.
        responderPermiso(activity, Manifest.permission.CAMERA, false)
        foto.procesarPermiso(201, intArrayOf(PackageManager.PERMISSION_DENIED))
        val explicacion = ShadowDialog.getLatestDialog()
        assertEquals(activity.getString(R.string.funciones_permiso_camara_explicado),
            explicacion.findViewById<TextView>(R.id.textViewMensajeDialogoAlerta).text.toString())
        explicacion.findViewById<Button>(R.id.buttonAceptarDialogoAlerta).performClick()
        // assertNotSame shows that accepting the explanation made a second request, rather than
        // leaving the first one as the latest.
        assertNotSame(permiso, shadowOf(activity).lastRequestedPermission)
        assertEquals(201, shadowOf(activity).lastRequestedPermission.requestCode)
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])

        // El usuario lo concede y hay una app de cámara instalada
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.camara"; name = "Captura" } })
        responderPermiso(activity, Manifest.permission.CAMERA, true)
        // Granting the permission alone starts nothing; only the procesarPermiso call below
        // launches the camera.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        foto.procesarPermiso(201, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val camara = shadowOf(activity).nextStartedActivityForResult
        assertEquals(102, camara.requestCode)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camara.intent.action)
        // The output Uri is created before launch under the app's authority string, and the camera
        // writes there.
        val salida = camara.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals(activity.getString(R.string.authority), salida.authority)
        // A camera result comes with no data intent, so the Uri delivered must be the EXTRA_OUTPUT
        // one that FotoUtility kept from the launch.
        foto.procesarRequest(102, Activity.RESULT_OK, null)
        assertEquals(salida, fotos.last())
    }
}
