package mx.com.melmenia.wiicabparataxistas2;

import android.view.View;

import mx.com.melmenia.wiicabparataxistas2.clases.Viaje;

/* Click listener that forwards its captured values to MainActivity. */
public final class ViajeClickListener implements View.OnClickListener {
    /**
     * Fields are final, so new values need a new listener.
     */
    public final boolean flag;
    public final MainActivity activity;
    public final String firstText;
    public final String secondText;
    public final Viaje viaje;

    public ViajeClickListener(boolean flag, MainActivity activity, String firstText, String secondText, Viaje viaje) {
        this.flag = flag;
        this.activity = activity;
        this.firstText = firstText;
        this.secondText = secondText;
        this.viaje = viaje;
    }

    @Override
    public final void onClick(View view) {
        // Every click hands the handler the same values fixed at construction, plus the clicked
        // view.
        MainActivity.onViajeClicked(this.flag, this.activity, this.firstText, this.secondText, this.viaje, view);
    }
}
