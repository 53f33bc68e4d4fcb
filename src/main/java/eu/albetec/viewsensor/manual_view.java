/*
 * Downloads the manual from the address in the manual_url string resource and shows it in a
 * PDFView. onCreate starts RetrievePDFStream, whose doInBackground opens the connection off the
 * main thread. It returns a buffered stream only for an HTTP 200 reply, and null otherwise or on
 * an IOException. onPostExecute then runs on the main thread and hands that result to the viewer.
 */
package eu.albetec.viewsensor;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.github.barteksc.pdfviewer.PDFView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class manual_view extends AppCompatActivity {

    private PDFView pdfview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(( (viewsensor) this.getApplication()).get_CurrStyle());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_view);
        pdfview = (PDFView) findViewById(R.id.pdfv);
        new RetrievePDFStream().execute(getString(R.string.manual_url));
    }

    class RetrievePDFStream extends AsyncTask<String, Void, InputStream>{
        @Override
        protected InputStream doInBackground(String... strings){
            InputStream inputStream=null;
            try{
                URL url=new URL(strings[0]);
                HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();

                // Only a 200 response yields a stream. In that case the connection stays open
                // because the returned stream reads from it; for any other code it is
                // disconnected.
                if (urlConnection.getResponseCode()==200){

                    inputStream=new BufferedInputStream(urlConnection.getInputStream());
                }
                else urlConnection.disconnect();
            }catch(IOException e){
                return null;
            }
            return inputStream;
        }

        @Override
        protected void onPostExecute(InputStream result){
            // The result is passed on as returned, so it is null when the download failed.
            pdfview.fromStream(result).load();

        }

    }
}
