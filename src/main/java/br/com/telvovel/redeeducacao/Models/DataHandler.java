/*
 * Downloads an evaluation and its images from a REST service, posts the student's answers back,
 * and drives a progress dialog while doing so. getData posts a code and API version, then rebuilds
 * the shared evaluation held by Utils from the reply. It then fetches each referenced image one at
 * a time into a static images folder, skipping files already cached. sendData serializes the
 * answers, shows a sending dialog and posts after a short fade; the caller later reports the
 * outcome on that dialog through showSendingInfo. All requests go through one Volley queue under
 * one tag, and outcomes reach the caller through DataCallback.finished with a RequestStatus.
 */
package br.com.telvovel.redeeducacao.Models;

import static android.util.TypedValue.COMPLEX_UNIT_PX;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import br.com.telvovel.redeeducacao.R;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.button.MaterialButton;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataHandler {
    /**
     * Every request carries this tag, so cancelAll with it in fixRQueue or dismissProgressDialog
     * drops all of this handler's pending requests at once.
     */
    private static final String dataHandlerUniversalTag = "br.com.telvovel.redeeducacao.dataHandlerRequest";
    private static final String requestServerUri = "http://service.example/rest/evaluation";
    private static final String responseServerUri = "http://service.example/rest/result";
    private static final String imageFolderName = "images";
    private Context myContext;
    private AlertDialog progressDialog;
    private LinearLayout progressDialog_infoLayout;
    private MaterialButton progressDialog_infoButton;
    private TextView progressDialog_infoText;
    private RelativeLayout progressDialog_processingLayout;
    private DataCallback callbacks;
    private RequestQueue rQueue;
    /**
     * Image URLs still to fetch, consumed from the front; with imageLoadTotal it gives the done
     * count as imageLoadTotal minus the remaining size.
     */
    private ArrayList<String> imagesToLoad;
    private int imageLoadTotal;
    /**
     * Set true once questions arrive and ANDed with each image result, so one failed image turns
     * the final outcome into IMAGE_DL_ERROR while the rest still load.
     */
    private boolean questionLoadStatus;
    /**
     * Static, so it is shared by all instances and reassigned by the constructor and by
     * removeImagesFolder.
     */
    private static File imagesFolder;
    /**
     * Length in milliseconds of the info-text fade that sendData waits out before posting results.
     */
    private static final int wait_time = 800;
    private static final int APIVersion = 5;
    private static final String rsakeyfile = "data_public.key";
    protected static final boolean useCryptography = true;

    public AlertDialog getProgressDialog() {
        return progressDialog;
    }

    /**
     * Called before each new request: an existing queue has its tagged requests cancelled, so a
     * new download or post replaces rather than overlaps older ones; otherwise the queue is
     * created here.
     */
    private void fixRQueue(){
        if (rQueue != null){
            rQueue.cancelAll(dataHandlerUniversalTag);
        }else {
            rQueue = Volley.newRequestQueue(myContext);
        }
    }

    /**
     * Besides closing the dialog, it cancels pending tagged requests and nulls the dialog so the
     * next getData or sendData builds a fresh one.
     */
    public void dismissProgressDialog(){
        if (rQueue !=null){
            rQueue.cancelAll(dataHandlerUniversalTag);
        }
        if (progressDialog != null){
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    /**
     * started fires after getData shows its dialog, closed when the sending dialog's neutral
     * button is clicked, and finished carries the outcome of a download or post.
     */
    public interface DataCallback {
        void started();
        void closed();
        void finished(RequestStatus status);
    }

    /**
     * The folder must exist before any image is cached; mkdirs returning false for an existing
     * folder is ignored here.
     */
    public DataHandler(Context context, DataCallback callback) {
        myContext = context;
        callbacks = callback;
        createImagesFolder(myContext);
        fixRQueue();
    }

    /**
     * Both values are sent as strings, so the version goes out as "5" rather than 5.
     */
    private void buildRequestJson(JSONObject postData, String evalCode) throws JSONException {
        postData.put("code", evalCode + "");
        postData.put("version", APIVersion +"");
    }

    public enum RequestStatus {
        OK, NO_INTERNET, WRONG_VERSION, IMAGE_DL_ERROR, ERROR
    }

    /**
     * Reads the evaluation currently held by Utils; answers are written in question order, each as
     * an object with qid, given and time.
     */
    private void buildResultJson(JSONObject postData) throws JSONException {
        postData.put("code", Utils.getEvaluation(myContext).getCode() + "");
        postData.put("std_id", Utils.getEvaluation(myContext).getStudentID() + "");
        postData.put("std_name", Utils.getEvaluation(myContext).getStudentName() + "");
        postData.put("lflag", Utils.getEvaluation(myContext).getLeave_flag());
        JSONArray postanswers = new JSONArray();
        Question q;
        JSONObject a;

        LinkedList<Question> l = Utils.getEvaluation(myContext).getQuestions();
        for (int i = 0; i < l.size(); i ++){
            q = l.get(i);
            a = new JSONObject();
            a.put("qid", q.getId());
            a.put("given", q.getGivenAnswer());
            a.put("time", q.getTime());
            postanswers.put(a);
        }

        postData.put("answers", postanswers);
    }

    /**
     * Builds the results JSON, shows or reuses the sending dialog, then posts once the info-text
     * fade ends.
     */
    public void sendData() {
        final JSONObject postData = new JSONObject();
        // The dialog is skipped only when building the JSON failed with a JSONException
        boolean buildFailed = false;
        try {
            buildResultJson(postData);
        } catch (JSONException e) {
            buildFailed = true;
            callbacks.finished(RequestStatus.ERROR);
            return;
        } finally {
            if (!buildFailed) {
                final Activity androidContext = Utils.scanForActivity(myContext);
                // The dialog and its view fields are built once and reused when the user retries.
                if (progressDialog == null) {
                    LayoutInflater inflater = LayoutInflater.from(myContext);
                    View dialogTitle = inflater.inflate(R.layout.fragment_playthrough_sending_dialog_title, null);
                    ViewGroup dialogBody = (ViewGroup) inflater.inflate(R.layout.fragment_playthrough_sending_dialog_body, null);
                    progressDialog_infoButton = dialogBody.findViewById(R.id.retrySendingButton);
                    progressDialog_processingLayout = dialogBody.findViewById(R.id.processSendingLayout);
                    progressDialog_infoLayout = dialogBody.findViewById(R.id.retrySendingLayout);
                    progressDialog_infoText = dialogBody.findViewById(R.id.retrySendingText);
                    progressDialog = Utils.createCustomDialog(myContext, dialogBody, "", null, false, new Utils.CustomDialogListener() {
                        @Override
                        public void onDialogNeutralClick() {
                            callbacks.closed();
                        }

                        @Override
                        public String getNeutralMessage() {
                            return myContext.getString(R.string.finalizar);
                        }
                    });
                    progressDialog.setCustomTitle(dialogTitle);
                    // The neutral button is styled and then hidden together with its button bar on
                    // show; showSendingInfo reveals it later when leaving is allowed.
                    progressDialog.setOnShowListener(di -> {
                        Button neutralButton = progressDialog.getButton(Dialog.BUTTON_NEUTRAL);
                        neutralButton.setTextSize(COMPLEX_UNIT_PX, myContext.getResources().getDimension(R.dimen.play_stats_button_text_size));
                        int margin = myContext.getResources().getDimensionPixelSize(R.dimen.common_screen_vertical_margin);

                        neutralButton.setPadding(0, 0, margin, margin);
                        LinearLayout container = (LinearLayout) neutralButton.getParent();
                        container.setGravity(Gravity.END);
                        container.getChildAt(1).setVisibility(View.GONE);
                        ((View) neutralButton.getParent().getParent()).setVisibility(View.GONE);
                        neutralButton.setEnabled(false);
                        neutralButton.setVisibility(View.GONE);
                        if (progressDialog.getWindow() != null) {
                            // Copies the activity's system UI visibility flags onto the dialog so
                            // it keeps the same bars setup.
                            progressDialog.getWindow().getDecorView().setSystemUiVisibility(androidContext.getWindow().getDecorView().getSystemUiVisibility());
                            progressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                        }
                    });
                    // Retry switches back to the processing view and reruns sendData, which reuses
                    // this dialog and repeats the fade before posting.
                    progressDialog_infoButton.setOnClickListener(view -> {
                        hideSendingInfo();
                        sendData();
                    });
                }
                // Showing only when hidden lets retries call sendData without reopening the
                // dialog.
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                    Utils.ajustDialogWidth(Utils.scanForActivity(myContext), progressDialog);
                }

                // The post starts only when this fade ends, so at least wait_time milliseconds
                // pass between a call or retry and the request.
                progressDialog_infoText.animate().setDuration(DataHandler.wait_time).alpha(0).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // Alpha is restored so the next message set by showSendingInfo is visible.
                        progressDialog_infoText.setAlpha(1);
                        try {
                            // If the dialog was dismissed during the fade, nothing is posted and
                            // no callback fires.
                            if (progressDialog != null && progressDialog.isShowing())
                                responseResult(postData);
                        } catch (Exception e) {
                            callbacks.finished(RequestStatus.ERROR);
                        }
                    }

                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                }).start();
            }
        }
    }

    /**
     * Posts the results without retries; with no connection it reports NO_INTERNET at once without
     * touching the queue.
     */
    private void responseResult(JSONObject postData) {
        if (Utils.checkConnection(myContext)) {
            fixRQueue();
            CustomRequest jsonObjectRequest = new CustomRequest(myContext,
                    Request.Method.POST, responseServerUri, postData,
                    response -> {
                        // Any non-empty JSON object counts as success; its content is not
                        // inspected.
                        if (response != null && response.length() > 0) {
                            callbacks.finished(RequestStatus.OK);
                        } else {
                            Log.e("RedeEducação", "Error while responding the results to the server! Empty array returned!");
                            callbacks.finished(RequestStatus.ERROR);
                        }
                    },
                    error -> {
                        String message = "";
                        if( error.networkResponse != null ) {
                            message = "Response code: " + error.networkResponse.statusCode + " and ";
                        }
                        Log.e("RedeEducação", "Error while responding the results to the server! " + message + "Error: " + error.getMessage());
                        callbacks.finished(RequestStatus.ERROR);
                    }).setIgnoreResponseBody(true);
            // Zero retries means a failed post is not resent by Volley; resending happens only
            // through the dialog's retry button.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 1.0f));
            jsonObjectRequest.setTag(dataHandlerUniversalTag);
            rQueue.add(jsonObjectRequest);
        } else {
            Log.e("RedeEducação", "Error while responding the result, no internet connection.");
            callbacks.finished(RequestStatus.NO_INTERNET);
        }
    }

    /**
     * Builds the request JSON, shows or reuses the download dialog, signals started, then queues
     * the evaluation request.
     */
    public void getData(String evalCode) {
        JSONObject postData = new JSONObject();
        // The download is skipped only when building the JSON failed with a JSONException
        boolean buildFailed = false;
        try {
            buildRequestJson(postData, evalCode);
        } catch (JSONException e) {
            buildFailed = true;
            callbacks.finished(RequestStatus.ERROR);
            return;
        } finally {
            if (!buildFailed) {
                if (progressDialog == null){
                    LayoutInflater i = LayoutInflater.from(myContext);
                    View msgBody = i.inflate(R.layout.fragment_main_downloading_dialog, null);
                    progressDialog = Utils.createCustomDialog(myContext, msgBody ,myContext.getResources().getString(R.string.baixandoAvaliacao), null, false, null);
                }
                progressDialog.show();
                callbacks.started();

                // Exceptions thrown while queuing are reported as ERROR; later failures arrive
                // through the request's own listeners.
                try {
                    requestEvaluation(postData);
                } catch (Exception e) {
                    callbacks.finished(RequestStatus.ERROR);
                }
            }
        }
    }

    /**
     * Unlike the results post, this request keeps the default retry policy.
     */
    private void requestEvaluation(@NonNull JSONObject postData) {
        if (Utils.checkConnection(myContext)) {
            fixRQueue();
            CustomRequest jsonObjectRequest = new CustomRequest(myContext,
                    Request.Method.POST, requestServerUri, postData,
                    response -> {
                        if (response != null && response.length() > 0) {
                            requestSetStatus(RequestStatus.OK, response);
                        } else {
                            Log.e("RedeEducação", "Error while requesting questions from server! Empty array returned!");
                            requestSetStatus(RequestStatus.ERROR, null);
                        }
                    },
                    error -> {
                        String message = "";
                        RequestStatus status = RequestStatus.ERROR;
                        if( error.networkResponse != null ) {
                            // HTTP 409 means the server rejects this API version and maps to
                            // WRONG_VERSION; every other failure, including one with no network
                            // response, stays ERROR.
                            if( error.networkResponse.statusCode == 409){
                                status = RequestStatus.WRONG_VERSION;
                            }
                            // The body bytes are decoded with the platform default charset, for
                            // the log only.
                            message = "Response code: " + error.networkResponse.statusCode + ", body: " + new String(error.networkResponse.data) + " and ";
                        }
                        Log.e("RedeEducação", "Error while requesting questions from server! " + message + "MessageError: " + error.getMessage());
                        requestSetStatus(status, null);
                    });
            jsonObjectRequest.setTag(dataHandlerUniversalTag);
            rQueue.add(jsonObjectRequest);
        } else {
            Log.e("RedeEducação", "Error while requesting evaluation, no internet connection.");
            requestSetStatus(RequestStatus.NO_INTERNET, null);
        }
    }

    /**
     * Routes a download outcome: OK goes on to parsing, where any parse exception becomes ERROR,
     * and the other statuses go straight to finished.
     */
    private void requestSetStatus(RequestStatus status, JSONObject object) {
        switch (status){
            case OK:
                try {
                    readResponseJson(object);
                } catch (Exception e) {
                    Log.e("RedeEducação", "Error while setting data from request into Evaluation (reading JSON). " + e.getMessage());
                    callbacks.finished(RequestStatus.ERROR);
                }
                break;
            case ERROR:
            case NO_INTERNET:
            case WRONG_VERSION:
                callbacks.finished(status);
                break;
        }
    }

    /**
     * Resets the image counters and the evaluation, then fills metadata and questions. For
     * example, three questions with 2, 0 and 1 images give imageLoadTotal 3 and start the image
     * chain; with no images at all finished(OK) fires at once.
     */
    private void readResponseJson(JSONObject response) throws Exception {
        if (response != null && response.length() > 0) {
            imageLoadTotal = 0;
            imagesToLoad = new ArrayList<>();
            Utils.initEvaluation(myContext);
            Utils.getEvaluation(myContext).setVersion(response.getString("version")).setCode(response.getString("code"))
                    .setHashedCode(response.getString("hc")).setSchool(response.getString("school")).setClassroom(response.getString("classroom"))
                    .setDiscipline(response.getString("discipline")).setDuration(response.getInt("duration"));

            JSONArray qarray = response.getJSONArray("questions");
            int lsize = qarray.length();
            // The first progress update switches the bar from indeterminate to a 0 to 100 bar.
            updateLoadProgress(true);
            if ( lsize > 0) {
                questionLoadStatus = true;
                for (int i = 0; i < lsize; i++) {
                    // The same image listed by two questions is queued twice; the second pass
                    // finds the file already written and counts as a cache hit.
                    Question q = new Question(myContext, qarray.getJSONObject(i));
                    imagesToLoad.addAll(q.getAllImages());
                    Utils.getEvaluation(myContext).addQuestion(q);
                    // Text page count is the question's parts minus its image parts, passed for
                    // each question together with the image part count.
                    Utils.getEvaluation(myContext).setMaxTPartPages(q.getPartsSize() - q.getImagePartsSize());
                    Utils.getEvaluation(myContext).setMaxIPartPages(q.getImagePartsSize());
                }
                imageLoadTotal = imagesToLoad.size();
                if (imageLoadTotal > 0) {
                    updateLoadProgress(false);
                    requestNextImage();
                }else {
                    callbacks.finished(RequestStatus.OK);
                }
            } else {
                Log.e("RedeEducação", "No questions were returned from the server, although data/info was OK.");
                callbacks.finished(RequestStatus.ERROR);
            }
        } else {
            throw new Exception("Error while processing request, return was OK, but empty!");
        }
    }

    /**
     * Precondition: the list is non-empty; both callers check that before calling.
     */
    private void requestNextImage() {
        getImage(imagesToLoad.remove(0));
    }

    /**
     * The cache is keyed by the hashed name, so a file from an earlier run with the same URL and
     * evaluation version skips the download.
     */
    private void getImage(String nextImage) {
        String image = getHashedFilename(myContext, nextImage);
        if (!isImageOnCache(image)) {
            requestImage(nextImage, image);
        } else {
            Log.i("RedeEducação", "Image "+ (imageLoadTotal - imagesToLoad.size()) +" already exists on cache. " + nextImage + " --hashed--> " + image);
            imageSetStatus(true);
        }
    }

    private boolean isImageOnCache(String image) {
        File imageFile = new File(imagesFolder, image);
        return imageFile.exists();
    }

    /**
     * Width and height 0 ask Volley to decode the image at full size; both success and failure
     * feed imageSetStatus, which keeps the chain moving.
     */
    private void requestImage(@NonNull String imgName, final String nameHashed) {
        if (Utils.checkConnection(myContext)) {
            fixRQueue();
            ImageRequest request = new ImageRequest(imgName,
                    bitmap -> {
                        if (cacheImage(bitmap, nameHashed)) {
                            Log.i("RedeEducação", "Image "+ (imageLoadTotal - imagesToLoad.size()) +" donwloaded and cached! " + imgName + " --hashed--> " + nameHashed);
                            imageSetStatus(true);
                        } else {
                            Log.e("RedeEducação", "Error while saving image downloaded from server!");
                            imageSetStatus(false);
                        }
                    }, 0, 0, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888,
                    error -> {
                        String message = "";
                        if( error.networkResponse != null ) {
                            message = "Response code: " + error.networkResponse.statusCode + " and ";
                        }
                        Log.e("RedeEducação", "Error while requesting image (" + imgName + ") from server! " + message + "Error: " + error.getMessage());
                        imageSetStatus(false);
                    });
            request.setTag(dataHandlerUniversalTag);
            rQueue.add(request);
        } else {
            Log.e("RedeEducação", "Error while requesting image, no internet connection.");
            imageSetStatus(false);
        }
    }

    /**
     * Writes the bitmap as PNG, overwriting any earlier file; PNG is lossless, so the quality
     * value 100 has no effect.
     */
    private boolean cacheImage(Bitmap bitmap, String image) {
        File img = new File(imagesFolder, image);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(img, false);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
            return true;
        } catch (Exception e) {
            // On failure the stream is closed if it was opened, and false tells the caller to
            // count the image as failed.
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ex) {
                    Log.e("RedeEducação", "Error while closing OutStream from caching image. -> " + e.getMessage());
                }
            }
            Log.e("RedeEducação", "Cache return failed, returning empty array! -> " + e.getMessage());
            return false;
        }
    }

    /**
     * Each image result advances the chain. For example, with 3 images where the second fails,
     * loading continues through the third and then finished(IMAGE_DL_ERROR) fires.
     */
    private void imageSetStatus(boolean status) {
        questionLoadStatus =  questionLoadStatus & status;
        updateLoadProgress(false);
        if (imagesToLoad.size() <= 0) {
            if( questionLoadStatus ){
                callbacks.finished(RequestStatus.OK);
            }else{
                callbacks.finished(RequestStatus.IMAGE_DL_ERROR);
            }
        } else {
            requestNextImage();
        }
    }

    /**
     * Text and bar are looked up in whatever dialog is current, and each is skipped when that
     * layout lacks it.
     */
    private void updateLoadProgress(boolean firstTime){
        if (progressDialog != null) {
            TextView text = progressDialog.findViewById(R.id.text);
            ProgressBar progressBar = progressDialog.findViewById(R.id.progressBar);
            if (text != null) {
                text.setText(myContext.getString(R.string.carregandoImagens, imageLoadTotal - imagesToLoad.size(), imageLoadTotal));
            }
            if (progressBar != null) {
                if (firstTime) {
                    Drawable drawable = myContext.getResources().getDrawable(R.drawable.circle_progress);
                    progressBar.setIndeterminate(false);
                    progressBar.setMax(100);
                    progressBar.setProgress(0);
                    progressBar.setProgressDrawable(drawable);
                }
                int percentage = progressBar.getMax();
                // Multiplies before dividing so integer math keeps precision: 1 of 4 done with max
                // 100 gives 1 * 100 / 4 = 25; a zero total gives 0 instead of dividing by zero.
                int anim = (imageLoadTotal != 0 ? ((imageLoadTotal - imagesToLoad.size()) * percentage / imageLoadTotal) : 0);
                ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", anim);
                animation.setDuration(100);
                animation.setInterpolator(new DecelerateInterpolator());
                animation.start();
            }
        }
    }

    /**
     * Needs the view fields built by sendData; it is called from the retry button before
     * resending.
     */
    private void hideSendingInfo(){
        progressDialog_processingLayout.setVisibility(View.VISIBLE);
        progressDialog_infoButton.setEnabled(false);
        progressDialog_infoLayout.setVisibility(View.GONE);
    }

    /**
     * Must follow sendData, which builds these views. With safeLeave the retry button is hidden
     * and the neutral button, whose click calls closed, is shown; otherwise retry is re-enabled.
     */
    public void showSendingInfo(String text, boolean safeLeave) {
        progressDialog_infoText.setText(text);
        progressDialog_processingLayout.setVisibility(View.GONE);
        progressDialog_infoLayout.setVisibility(View.VISIBLE);
        if( safeLeave ){
            progressDialog_infoLayout.findViewById(R.id.retrySendingButton).setVisibility(View.GONE);
            if( progressDialog != null ) {
                ((View) progressDialog.getButton(Dialog.BUTTON_NEUTRAL).getParent().getParent()).setVisibility(View.VISIBLE);
                progressDialog.getButton(Dialog.BUTTON_NEUTRAL).setEnabled(true);
                progressDialog.getButton(Dialog.BUTTON_NEUTRAL).setVisibility(View.VISIBLE);
            }
        }else {
            progressDialog_infoButton.setEnabled(true);
        }
    }

    /**
     * The return value is false when the folder already exists, so it does not signal an error by
     * itself.
     */
    private static boolean createImagesFolder(@NonNull Context cc) {
        imagesFolder = new File(cc.getFilesDir(), imageFolderName);
        return imagesFolder.mkdirs();
    }

    /**
     * Deletes only the folder's direct files, then the folder itself; if any file delete fails it
     * returns false and leaves the folder. A missing folder also yields false from the final
     * delete.
     */
    public static boolean removeImagesFolder(@NonNull Context cc) {
        imagesFolder = new File(cc.getFilesDir(), imageFolderName);
        boolean result = true;
        if (imagesFolder.isDirectory()) {
            File files[] = imagesFolder.listFiles();
            if (files != null) {
                for (File f : files) {
                    result &= f.delete();
                }
            }
            if (!result){
                return result;
            }
        }
        return imagesFolder.delete();
    }

    /**
     * Hashes the URL joined with "_" and the evaluation version, so a new version gives new cache
     * names; a negative hash such as -123 becomes "minus123". Returns null when no evaluation is
     * loaded.
     */
    public static String getHashedFilename(Context context, String filename){
        String result = null;
        if (Utils.getEvaluation(context) != null) {
            result = ("" + (filename + "_" + Utils.getEvaluation(context).getVersion()).hashCode()).replace("-", "minus");
        }
        return result;
    }

    @NonNull
    private static String parseURIFromFile(@NonNull File file) {
        Uri u = Uri.parse(file.getAbsolutePath());
        return u.toString();
    }

    /**
     * A null filename, as from getHashedFilename without an evaluation, makes the File constructor
     * throw NullPointerException.
     */
    public static File getImageFile(String filename) throws NullPointerException{
        return new File(imagesFolder, filename);
    }

    public static String getImageFileName(Context context, String filename){
        return "file://" + parseURIFromFile(getImageFile(getHashedFilename(context, filename)));
    }

    public static int getAPIVersion() {
        return APIVersion;
    }

    public static String getRsaKeyFile() {
        return rsakeyfile;
    }
}
