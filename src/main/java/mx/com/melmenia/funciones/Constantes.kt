package mx.com.melmenia.funciones

object Constantes {
    /**
     * Image source for [mx.com.melmenia.funciones.miscelaneos.FotoUtility.obtenerImagen];
     * CUALQUIERA lets the user choose between the gallery and the camera.
     */
    enum class TIPOFOTO {
        CUALQUIERA,
        GALERIA,
        CAMARA
    }
}
