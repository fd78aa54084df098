package mx.com.melmenia.wiicabparataxistas2;

import android.view.View;

import mx.com.melmenia.wiicabparataxistas2.clases.Viaje;

/* Click listener that forwards its captured values to MainActivity. */
public final class ViajeClickListener implements View.OnClickListener {
    /**
     * Fields are final, so new values need a new listener.
     */
    public final boolean mostrarFin;
    public final MainActivity activity;
    public final String titulo;
    public final String mensaje;
    public final Viaje viaje;

    public ViajeClickListener(boolean mostrarFin, MainActivity activity, String titulo, String mensaje, Viaje viaje) {
        this.mostrarFin = mostrarFin;
        this.activity = activity;
        this.titulo = titulo;
        this.mensaje = mensaje;
        this.viaje = viaje;
    }

    @Override
    public final void onClick(View view) {
        // Every click hands the handler the same values fixed at construction.
        MainActivity.onViajeClicked(this.mostrarFin, this.activity, this.titulo, this.mensaje, this.viaje);
    }
}
