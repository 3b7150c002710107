/*
 * Feedback form that sends the user's email and message to the server's /contact endpoint.
 * onCreateView prefills the email of a signed-in profile and wires focus listeners that show or
 * hide the hint layouts. On Send it posts both fields together with the profile UUID. On success
 * it shows a toast and backs out of the screen after a delay; a failure with a JSON body shows an
 * error toast instead. While attached, the host activity receives Uri events through
 * OnFragmentInteractionListener.
 */
package com.renlaria.android.ui;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renlaria.android.R;
import com.renlaria.android.models.Profile;
import com.renlaria.android.utils.ServerRestClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class FragmentFeedback extends Fragment {
    /**
     * Host activity, set in onAttach when it implements the listener and cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;

    public FragmentFeedback() {
        // Required empty public constructor
    }

    /**
     * No arguments are needed, because every value comes from Profile or from the form.
     */
    public static FragmentFeedback newInstance() {
        return new FragmentFeedback();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View _rootView = inflater.inflate(R.layout.fragment_feedback, container, false);
        TextView tvMainText = (TextView) _rootView.findViewById(R.id.mainText);
        tvMainText.setTypeface(Fonts.getOswaldBold(getContext()));

        TextView tvText = (TextView) _rootView.findViewById(R.id.descrText);
        tvText.setTypeface(Fonts.getRobotoCondensed(getContext()));

        // Each hint layout is hidden whenever its field has focus or already holds text.
        final LinearLayout lEmailHintLayout = (LinearLayout) _rootView.findViewById(R.id.emailHintLayout);
        final LinearLayout lMessageHintLayout = (LinearLayout) _rootView.findViewById(R.id.messageHintLayout);

        final EditText etMessage = (EditText) _rootView.findViewById(R.id.message);
        final EditText etEmail = (EditText) _rootView.findViewById(R.id.email);

        // Заносим данные о текущем пользователю сразу как текст, если он авторизован
        if (!Profile.getEmail().equals("")) {
            etEmail.setText(Profile.getEmail());
            // The email is already filled in, so its hint is removed.
            lEmailHintLayout.setVisibility(View.GONE);
            etMessage.requestFocus();
            // The focus listeners are registered only after this block, so requestFocus above does
            // not run them. The message hint therefore has to be hidden here by hand.
            lMessageHintLayout.setVisibility(View.GONE);
        }

        // When the field loses focus, the hint comes back only if the field is empty, so typed
        // text stays uncovered.
        etEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    lEmailHintLayout.setVisibility(View.GONE);
                } else if (etEmail.getText().toString().length() == 0) {
                    lEmailHintLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        etMessage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    lMessageHintLayout.setVisibility(View.GONE);
                } else if (etMessage.getText().toString().length() == 0) {
                    lMessageHintLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        Button btnSend = (Button) _rootView.findViewById(R.id.buttonSend);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are read at click time, so the latest text is sent. Empty strings
                // are sent as they are.
                String email = etEmail.getText().toString();
                String message = etMessage.getText().toString();

                RequestParams params = new RequestParams();
                params.put("email", email);
                params.put("message", message);

                // Each tap sends a separate request, with Profile.getUUID() passed after the
                // handler.
                ServerRestClient.post("/contact", params, new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        // The toast is shown first. After 3000 ms a back press closes this screen,
                        // which leaves time to read the toast, unless the user has left the screen
                        // by then.
                        Toast.makeText(v.getContext(), "Сообщение успешно отправлено!", Toast.LENGTH_LONG).show();

                        // Закрываем текущее окно
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                // getActivity() returns null after detach, and isAdded() rules
                                // that case out before the back press.
                                if (isAdded()) {
                                    getActivity().onBackPressed();
                                }
                            }
                        }, 3000);
                    }

                    // A failure with a JSON body is shown to the user. A plain-text failure body
                    // is only logged.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        Toast.makeText(v.getContext(), "Сервис временно не доступен :(", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        Log.d("contact", responseString);
                    }
                }, Profile.getUUID());
            }
        });

        return _rootView;
    }

    /**
     * Forwards the Uri to the host only while one is attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Implemented by the host activity to receive the events sent by onButtonPressed.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
