/*
 * Collects a star rating from one to five and an optional comment, keeping the form behind a
 * progress bar until rating data arrives. onCreateDialog inflates the layout, restores the fields
 * that onSaveInstanceState saved, binds the views and wires the stars and buttons. It then hands
 * the view to onViewCreated, which shows either the progress bar or the filled form, depending on
 * dataLoaded. Data comes in through applyRatingData, which updates the views on the UI thread, or
 * through restoreRatingData, which only stores it for the view setup to pick up. Submit passes the
 * result to RatingListener and then calls dismiss.
 */
package com.fensavel.gael_choferes;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class RatingDialogFragment extends DialogFragment {

    public interface RatingListener {
        void onRatingSubmitted(int rating, String comment);
    }

    private RatingListener listener;

    private ImageView[] starViews = new ImageView[5];
    private int rating = 0;

    private ProgressBar progressBar;
    private LinearLayout formLayout;
    private EditText commentInput;
    private Button submitButton;
    private TextView titleView, subtitleView, hintView;

    /**
     * Gates the submit button and picks between the loading and filled states. It becomes true
     * only through restored state, applyRatingData or restoreRatingData.
     */
    private boolean dataLoaded = false;
    private boolean hasPreviousRating = false;
    private String previousComment = "";

    private void setupStars(View view) {
        starViews[0] = view.findViewById(R.id.rating_star_1);
        starViews[1] = view.findViewById(R.id.rating_star_2);
        starViews[2] = view.findViewById(R.id.rating_star_3);
        starViews[3] = view.findViewById(R.id.rating_star_4);
        starViews[4] = view.findViewById(R.id.rating_star_5);

        for (int i = 0; i < starViews.length; i++) {
            // index is a fresh copy on each pass, so the third star (i = 2) always sets rating to
            // 3.
            int index = i + 1;
            starViews[i].setOnClickListener(v -> {
                rating = index;
                updateStars();
            });
        }
    }

    private void setupButtons(View view) {
        view.findViewById(R.id.rating_cancel).setOnClickListener(v -> dismiss());

        submitButton.setOnClickListener(v -> {
            // Before data has loaded, a click does nothing at all, and dismiss is not called either.
            if (!dataLoaded) return;
            String comment = commentInput.getText().toString();
            // Sin calificación y sin comentario no se llama a onRatingSubmitted
            if (rating != 0 || !comment.trim().isEmpty()) {
                if (listener != null) {
                    listener.onRatingSubmitted(rating, comment);
                }
            }
            dismiss();
        });
    }

    private void bindViews(View view) {
        progressBar = view.findViewById(R.id.rating_progress);
        formLayout = view.findViewById(R.id.rating_form);
        commentInput = view.findViewById(R.id.rating_comment);
        submitButton = view.findViewById(R.id.rating_submit);
        titleView = view.findViewById(R.id.rating_title);
        subtitleView = view.findViewById(R.id.rating_subtitle);
        hintView = view.findViewById(R.id.rating_hint);

        // title and subtitle are read here, so setTitle and setSubtitle only take effect if they
        // were called before onCreateDialog. populateFields applies them again later.
        titleView.setText(title);
        subtitleView.setText(subtitle);
    }

    String title = "";
    String subtitle = "";

    private void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        formLayout.setVisibility(loading ? View.GONE : View.VISIBLE);
        commentInput.setVisibility(loading ? View.GONE : View.VISIBLE);
        submitButton.setVisibility(loading ? View.GONE : View.VISIBLE);
    }

    private void populateFields() {
        setLoading(false);
        titleView.setText(title);
        subtitleView.setText(subtitle);
        // The saved comment goes back into the field only when hasPreviousRating is true.
        // Otherwise the stars and the text are left as they are.
        if (hasPreviousRating) {
            rating = rating;
            updateStars();
            commentInput.setText(previousComment);
        }
    }

    private void updateStars() {
        for (int i = 0; i < starViews.length; i++) {
            // Stars before index rating get the first image and the rest get the second. Rating 3
            // marks stars 0 to 2, and rating 0 clears all five. The hint shows only for ratings 1
            // and 2.
            starViews[i].setImageResource(i < rating ? R.drawable.star_full : R.drawable.star_empty);
        }
        if (rating >= 1 && rating < 3) {
            hintView.setVisibility(View.VISIBLE);
        } else {
            hintView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("is_data_loaded", dataLoaded);
        outState.putInt("current_rating", rating);
        outState.putString("prev_comment", commentInput.getText().toString()); // Guardamos lo que haya en el EditText
        outState.putBoolean("has_prev_rating", hasPreviousRating);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // When data arrived before the view existed, for example through restoreRatingData, this
        // is where the stars and comment get drawn.
        if (dataLoaded) {
            populateFields();
        } else {
            setLoading(true);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_rating, null);

        // 1. Cargamos los datos desde el Bundle si existen
        if (savedInstanceState != null) {
            dataLoaded = savedInstanceState.getBoolean("is_data_loaded");
            rating = savedInstanceState.getInt("current_rating");
            previousComment = savedInstanceState.getString("prev_comment");
            hasPreviousRating = savedInstanceState.getBoolean("has_prev_rating");
        }

        // 2. IMPORTANTE: Inicializar vistas ANTES de setLoading/populateFields
        bindViews(view);

        // 3. Configurar listeners
        setupStars(view);
        setupButtons(view);

        // 4. Aplicar al builder
        builder.setView(view).setCancelable(false);

        // 5. Si los datos ya estaban cargados, mostrar el formulario
        if (dataLoaded) {
            // Only toggles visibility; the stars and comment are filled in by populateFields.
            setLoading(false);
        }

        Dialog dialog = builder.create();
        // Touches outside the dialog do not cancel it.
        dialog.setCanceledOnTouchOutside(false);
        // The dialog's view is the builder's, so the fragment never calls onViewCreated itself.
        onViewCreated(view, savedInstanceState);
        return dialog;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setListener(RatingListener l) {
        listener = l;
    }

    public void applyRatingData(boolean hasPreviousRating, int previousRating, String previousComment) {
        // When getActivity() is null or isAdded() is false, the data is dropped: nothing is stored and the form
        // stays as it is.
        if (getActivity() == null || !isAdded()) return;

        // Fields and views are set inside the posted task, so dataLoaded becomes true only when
        // that task runs, not when this method returns.
        requireActivity().runOnUiThread(() -> {
            dataLoaded = true;
            this.hasPreviousRating = hasPreviousRating;
            rating = previousRating;
            this.previousComment = previousComment;
            populateFields();
        });
    }

    public void applyRatingDataIfAttached(boolean hasPreviousRating, int previousRating, String previousComment) {
        if (isAdded() && getActivity() != null)
            applyRatingData(hasPreviousRating, previousRating, previousComment);
    }

    // Guarda los datos sin actualizar las vistas
    public void restoreRatingData(boolean hasPreviousRating, int rating, String comment) {
        // With dataLoaded set here, onViewCreated calls populateFields with these values.
        dataLoaded = true;
        this.hasPreviousRating = hasPreviousRating;
        this.rating = rating;
        previousComment = comment;
    }
}
