package mx.com.melmenia.wiicabparataxistas2

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.request.RequestOptions

import mx.com.melmenia.funciones.interfaces.OnRequestCompletedListener
import mx.com.melmenia.funciones.miscelaneos.GetValueFromIntent
import mx.com.melmenia.funciones.online.RequestUtility
import mx.com.melmenia.funciones.ui.BasicActivity
import mx.com.melmenia.vistas.CustomRatingBar
import mx.com.melmenia.wiicabparataxistas2.clases.Chofer

import org.json.JSONObject

/** Esta actividad muestra los datos del perfil del chofer y permite cerrar la sesion
 */
@Suppress("PrivatePropertyName")
class PerfilActivity: BasicActivity() {

    //Atributos para los datos del chofer, conexion a servidor y carga de imagenes
    private lateinit var misDatos: Chofer
    private lateinit var mRequestUtility: RequestUtility
    private lateinit var mRequestManager: RequestManager



    //PREPARACION DE VARIABLES Y EVENTOS
    //Al iniciar esta actividad se preparan las variables y las vistas
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout has to be set before iniciarVistas looks up views by id.
        this.setContentView(R.layout.activity_perfil)
        // Must run before iniciarVistas, since actualizarPerfil reads misDatos and
        // mRequestManager, which are lateinit.
        this.iniciarVariables()
        this.iniciarVistas()
    }


    /** Se obtienen los datos del chofer de los argumentos pasados */
    private fun iniciarVariables() {
        this.mRequestUtility = RequestUtility(this)
        this.mRequestManager = Glide.with(this)

        val intentProcesador = GetValueFromIntent(this.intent)
        // If the extra is missing or is not a Chofer, an empty JSONObject is used, so misDatos is
        // always initialized.
        this.misDatos = intentProcesador.getParcelable(getString(R.string.parametro_mis_datos)) as? Chofer
            ?: Chofer(JSONObject(), resources)

    }



    /** Se preparan las vistas y sus eventos */
    private fun iniciarVistas() {
        //Activar toolbar
        this.setSupportActionBar(this.findViewById<Toolbar>(R.id.toolbarPerfil))

        //Activar flecha para regresar
        this.supportActionBar?.setDisplayHomeAsUpEnabled(true)

        //Preparar el evento para refrescar
        val swipeLayout = this.findViewById<SwipeRefreshLayout>(R.id.refreshPerfil)
        swipeLayout.setOnRefreshListener {
            this.descargarPerfil()

        }

        // Shows the data received in the intent before any refresh happens.
        this.actualizarPerfil()

        val cerrarSesionBtn = this.findViewById<LinearLayout>(R.id.botonCerrarSesionPerfil)
        cerrarSesionBtn.setOnClickListener { this.cerrarSesion() }


        this.cuadroEspera.ocultar()
    }


    /** Se muestran en interfaz grafica los datos del perfil */
    private fun actualizarPerfil(){
        //Actualizamos los datos del chofer en pantalla
        val rutaFoto =  if(this.misDatos.foto.isNotBlank())
            // A blank photo falls back to the launcher logo, and otherwise the relative path is
            // appended to the server URL.
            Uri.parse(getString(R.string.url_servidor) + this.misDatos.foto) else R.drawable.logo_launcher

        this.mRequestManager
            .asBitmap()
            .load(rutaFoto)
            .apply(RequestOptions().circleCrop())
            .into(this.findViewById<ImageView>(R.id.imageViewFotoPerfil))

        var textView = this.findViewById<TextView>(R.id.textViewNombreChoferPerfil)
        // The displayed name is whatever Chofer.toString returns.
        textView.text = this.misDatos.toString()
        textView = this.findViewById(R.id.textViewTelefonoChoferPerfil)
        textView.text = this.misDatos.telefono
        textView = this.findViewById(R.id.textViewCorreoChoferPerfil)
        textView.text = this.misDatos.correo
        textView = this.findViewById(R.id.textViewIDChoferPerfil)
        textView.text = this.misDatos.clave.valor
        textView = this.findViewById(R.id.textViewTipoChoferPerfil)
        textView.text = this.misDatos.tipo.valor
        this.findViewById<CustomRatingBar>(R.id.ratingBarPerfil).setRating(this.misDatos.calificacion.toFloat())
    }






    //MANEJA LAS PETICIONES AL SERVIDOR
    /** Pide los datos del perfil actualizados al servidor */
    private fun descargarPerfil(){
        val nombreTarea = getString(R.string.descargar_perfil)
        val request = this.mRequestUtility.crearPeticion("/appChoferes/me")

        this.mRequestUtility
            .ejecutar(request, object: OnRequestCompletedListener{
                override fun onSuccess(data: JSONObject) {
                    this@PerfilActivity.printer.printLog("Perfil = $data")
                    this@PerfilActivity.misDatos = Chofer(data, this@PerfilActivity.resources)
                    // The spinner has to be stopped by hand on each outcome, or it keeps showing.
                    this@PerfilActivity.findViewById<SwipeRefreshLayout>(R.id.refreshPerfil).isRefreshing = false
                    this@PerfilActivity.actualizarPerfil()
                }
                override fun onError(error: Pair<Int?, String?>?) {
                    this@PerfilActivity.findViewById<SwipeRefreshLayout>(R.id.refreshPerfil).isRefreshing = false
                    // On error the screen is redrawn with the data already held.
                    this@PerfilActivity.actualizarPerfil()
                }
            },nombreTarea) {
                // This trailing lambda is given to ejecutar and starts this same download again.
                this.descargarPerfil()
            }
    }


    /** Muestra al usuario un dialogo de si se quiere cerrar la sesión */
    private fun cerrarSesion(){
        this.printer.mostrarDialogoCerrarSesion(
            {
                // An exception while stopping the service is printed rather than rethrown, so the
                // dialog callback does not fail.
                try{
                    //Detener servicios al salir
                    val stopIntent =  Intent(this, ConexionService::class.java)
                    this.stopService(stopIntent)

                }catch(e: Exception){
                    e.printStackTrace()
                }
            }
        )
    }



    //Para el menu superior
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            //Al presionar la flecha salir de la actividad
            android.R.id.home ->{
                this.finish()
            }
        }
        // Still delegates to super, so items other than home get the default handling.
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        mRequestUtility.finish()
    }

}
