/*
 * Builds and shows a bottom-sheet dialog from the modal_bottom_sheet layout. The two shorter show
 * overloads only fill in defaults and hand off to the full one. Each button dismisses the dialog
 * whether or not it has an action.
 */
package br.com.gartetix.passenger.drivermachine.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import br.com.gartetix.passenger.drivermachine.R;

/**
 * Aviso em folha inferior: ícone, título, mensagem e até dois botões.
 */
public class ModalBottomSheet {

    public static void show(Activity activity, String titulo, String mensagem, boolean cancelable, DialogInterface.OnDismissListener onDismiss) {
        // Simple notice: no icon, negative button hidden, positive button labelled with
        // R.string.ok and no actions.
        show(activity, titulo, mensagem, 0, View.GONE, activity.getString(R.string.ok), null, null, null, cancelable, onDismiss);
    }

    public static void show(Activity activity, String titulo, String mensagem, int icone, int visibilidadeNegativo,
                            String labelPositivo, Runnable acaoPositiva, String labelNegativo, Runnable acaoNegativa) {
        // Always cancelable, with no dismiss listener.
        show(activity, titulo, mensagem, icone, visibilidadeNegativo, labelPositivo, acaoPositiva, labelNegativo, acaoNegativa, true, null);
    }

    /**
     * @param icone recurso do ícone, ou 0 sem ícone
     * @param visibilidadeNegativo visibilidade (View.VISIBLE, View.GONE) do botão negativo
     */
    public static void show(Activity activity, String titulo, String mensagem, int icone, int visibilidadeNegativo,
                            String labelPositivo, Runnable acaoPositiva, String labelNegativo, Runnable acaoNegativa,
                            boolean cancelable, DialogInterface.OnDismissListener onDismiss) {
        final BottomSheetDialog dialog = new BottomSheetDialog(activity);
        dialog.setContentView(R.layout.modal_bottom_sheet);
        // When false, back press and outside taps do not close the sheet, so only the buttons do.
        dialog.setCancelable(cancelable);
        dialog.setOnDismissListener(onDismiss);

        ImageView imgIcone = dialog.findViewById(R.id.imgIcone);
        // 0 means no icon, and the image view is hidden so it takes no space.
        if (icone != 0) imgIcone.setImageResource(icone);
        else imgIcone.setVisibility(View.GONE);
        ((TextView) dialog.findViewById(R.id.txtTitulo)).setText(titulo);
        ((TextView) dialog.findViewById(R.id.txtMensagem)).setText(mensagem);

        Button btnPositivo = dialog.findViewById(R.id.btnPositivo);
        btnPositivo.setText(labelPositivo);
        btnPositivo.setOnClickListener(v -> {
            // Dismissed before the action runs, so an action that opens another sheet does not
            // stack it over this one.
            dialog.dismiss();
            if (acaoPositiva != null) acaoPositiva.run();
        });

        Button btnNegativo = dialog.findViewById(R.id.btnNegativo);
        // The value goes straight to setVisibility, so View.INVISIBLE hides the button but keeps
        // its space.
        btnNegativo.setVisibility(visibilidadeNegativo);
        btnNegativo.setText(labelNegativo);
        btnNegativo.setOnClickListener(v -> {
            dialog.dismiss();
            if (acaoNegativa != null) acaoNegativa.run();
        });

        dialog.show();
    }
}
