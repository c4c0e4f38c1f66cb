package welmetro.polcon;

import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Pair;
import android.view.View;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

import welmetro.polcon.backend.myApi.MyApi;

/*
This task will submit data from the Submit Form.
It first tries to submit an image, if not successful, then it just submits the data.
 */
public class SubmitTask extends AsyncTask<Pair<SubmitFragment, String>, String, String> {

    private String downloadUri;
    private MyApi api = null;
    private SubmitFragment submitFragment = null;

    String output = "Submitting";

    //This code will be executed when we call SubmitTask.execute()
    @Override
    protected String doInBackground(Pair<SubmitFragment, String>... params) {

        // An AsyncTask instance executes only once, so in practice the client is built once per
        // submission.
        if (api == null) { // only once
            MyApi.Builder builder = new MyApi.Builder(AndroidHttp.newCompatibleTransport(), new AndroidJsonFactory(), null)
                    .setRootUrl("https://backend.example/_ah/api/");

            builder.setApplicationName("PolCon");
            api = builder.build();
        }

        submitFragment = params[0].first;
        Uri uri = submitFragment.getUri();
        final String message = params[0].second;

        // If user does not want to add an image, then just submit the text
        if (uri == null) {
            try {
                // With no image, the literal string "null" is sent as the image argument.
                output = api.postOnFB(message, FirebaseAuth.getInstance().getCurrentUser().getEmail(), "null").execute().getData();
            } catch (IOException e) {
                output = "There was a problem submitting your request";
            }
            // publishProgress runs onProgressUpdate on the UI thread, which leaves the form.
            publishProgress(output);
        } else {


            //-> Upload Photo to Firebase (public URL needed), then submit all

            //Uploading image
            FirebaseStorage mStorage = FirebaseStorage.getInstance();
            StorageReference storageRef = mStorage.getReferenceFromUrl("gs://storage-bucket.example");
            // The stored object is named after a random UUID and the last path segment of the picked
            // uri, under "images", so pictures of other users with the same segment are kept apart.
            StorageReference photoRef = storageRef.child("images").child(UUID.randomUUID() + "_" + uri.getLastPathSegment()); //Destination in Firebase Storage

            // First upload the photo to Firebase
            UploadTask uploadTask = photoRef.putFile(uri);

            // These listeners run on a background thread, since they call the backend, and still
            // run when the activity stops before the upload finishes.
            uploadTask.addOnSuccessListener(THREAD_POOL_EXECUTOR, new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                    try {
                        // URL-encoded as UTF-8 before being sent as a parameter. If encoding
                        // fails, downloadUri keeps its previous value.
                        downloadUri = URLEncoder.encode(taskSnapshot.getMetadata().getDownloadUrl().toString(), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    //After uploading the photo, we sent all the info to backend to post on Facebook
                    //Sending all data (including photo url) to backend, to create an FB post
                    try {
                        output = api.postOnFB(message, FirebaseAuth.getInstance().getCurrentUser().getEmail(), downloadUri).execute().getData();
                    } catch (IOException e) {
                        output = "Exception" + e.getMessage();
                    }

                    publishProgress(output);
                }
            });

            uploadTask.addOnFailureListener(THREAD_POOL_EXECUTOR, new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {

                    downloadUri = null;
                    String msg = "Submission failed";

                    try {
                        // When the upload fails, the text is still posted. Here the image argument
                        // is a Java null, not the string "null".
                        output = api.postOnFB(message, FirebaseAuth.getInstance().getCurrentUser().getEmail(), null).execute().getData();

                        msg = "Submitted without image";
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }

                    // msg reports whether the text-only fallback went through. output keeps the
                    // backend reply only on success.
                    publishProgress(msg);
                }
            });

        }

        // On the image path this returns right after registering the listeners, still
        // "Submitting". onPostExecute ignores the result anyway.
        return output;
    }

    @Override
    protected void onPostExecute(String result) {
    }

    @Override
    public void onProgressUpdate(String... msg) {
        // The user may have left the form while the report was sent; then there is no form to leave.
        if (!submitFragment.isAdded()) return;
        // Shows the backend's answer, or what went wrong.
        Snackbar.make(submitFragment.getView(), msg[0], Snackbar.LENGTH_LONG).show();

        // Pop back stack to "post", or change to PostsFragment
        final FragmentManager manager = submitFragment.getActivity().getSupportFragmentManager();
        // Flag 0 pops down to the "post" entry but keeps it. It returns false when no such entry
        // exists, and then the container is replaced below.
        boolean fragmentPopped = manager.popBackStackImmediate("post", 0);

        // Hide the progress overlay
        submitFragment.animateView(submitFragment.progressOverlay, View.GONE, 0, 200);

        // Transit to PostsFragment
        if (!fragmentPopped) {
            FragmentTransaction ft = manager.beginTransaction();
            ft.replace(R.id.fragment_container, new PostsFragment());
            ft.commit();
        }
    }

}
