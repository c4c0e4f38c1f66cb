/*
 * On a worker thread, keeps the first Post passed to execute in post and returns null.
 */
package welmetro.polcon;

import android.os.AsyncTask;

public class InfoTask extends AsyncTask<Post,Void,String> {
    Post post;

    @Override
    protected String doInBackground(Post... params) {
        post = params[0];

        return null;
    }
}
