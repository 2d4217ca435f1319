/*
 * Builds one multiple-choice question from a JSON object: its text, extra parts and alternatives,
 * each holding text plus a list of image URLs. While parsing, image placeholders in the text are
 * replaced with hashed filenames from DataHandler. Parts flagged join are merged into the question
 * text, and alternatives are shuffled, each keeping its original letter. A given answer is
 * recorded by shuffled position and original letter, and time can be accumulated per question.
 */
package br.com.telvovel.redeeducacao.Models;

import android.content.Context;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Question implements Serializable {

    //region Inner Classes
    public class BaseObject implements Serializable{
        private String text;
        private ArrayList<String> images;

        private BaseObject(String text, ArrayList<String> images){
            setText(text);
            setImages(images);
        }

        /**
         * Text is set before the images because setImages rewrites it. A missing "text" or
         * "images" key throws JSONException.
         */
        private BaseObject(Context context, JSONObject baseObj) throws JSONException {
            setText(baseObj.getString("text"));
            setImages(context, baseObj.getJSONArray("images"));
        }

        public String getText() {
            return text;
        }
        public void setText(String text) {
            this.text = text;
        }
        public void appendText(String subText){ this.text += subText; }

        public ArrayList<String> getImages(){
            return images;
        }
        /**
         * An empty array leaves images as it was. Each URL is appended in order, and its hashed
         * name replaces the leftmost remaining placeholder; for "a $___image____$ b
         * $___image____$" with two images, the first and second placeholders get the first and
         * second names. When no hashed name is returned, the placeholder stays and the next image
         * fills it.
         */
        public void setImages(Context context, JSONArray array) throws JSONException {
            if( array.length() > 0 ){
                images = new ArrayList<>();
                for( int i=0; i<array.length(); i++ ){
                    // Replace the next image placeholder in the text with the hashed filename
                    String imgUrl = array.getJSONObject(i).getString("image");
                    String imPath = DataHandler.getHashedFilename(context, imgUrl);
                    images.add(imgUrl);
                    // The dollar signs are escaped because replaceFirst treats its pattern as a
                    // regular expression.
                    if( imPath != null ) text = text.replaceFirst("\\$___image____\\$", imPath);
                }
            }
        }
        public void setImages(ArrayList<String> images){
            this.images = images;
        }
        public String getImageAt(int i){
            // Returns null rather than throwing when there are no images or the index is out of
            // range.
            if( images != null && i >= 0 && i < images.size() ) return images.get(i);
            else return null;
        }

        /**
         * A null list is ignored, and the own list is created on first use.
         */
        public void addImages(ArrayList<String> images){
            if( images != null ){
                if( this.images == null ) this.images = new ArrayList<>();
                this.images.addAll(images);
            }
        }

        public int getImageQuantity(){
            return images != null ? images.size() : 0;
        }
    }

    /**
     * type stays 0 and join false unless the JSON has those keys. The Question constructor counts
     * parts of type 1 into imgOnlyQnt.
     */
    public class Part extends BaseObject implements Serializable{
        private int type = 0;
        private boolean join = false;

        private Part(String text, ArrayList<String> images, int type, boolean join) {
            super(text, images);
            setType(type);
            setJoin(join);
        }

        private Part(Context context, JSONObject part) throws JSONException {
            super(context, part);

            if( part.has("type") ) setType(part.getInt("type"));
            if( part.has("join") ) setJoin(part.getBoolean("join"));
        }

        public int getType() { return type; }
        public void setType(int type) { this.type = type; }

        public boolean isJoin() { return join; }
        public void setJoin(boolean join) { this.join = join; }
    }

    /**
     * The JSON "letter" is kept so an answer can still be reported by its original letter after
     * the alternatives are shuffled.
     */
    public class Alternative extends BaseObject implements Serializable{
        private String originalLetter;

        private Alternative(String text, ArrayList<String> images, String original) {
            super(text, images);
            this.originalLetter = original;
        }

        private Alternative(Context context, JSONObject alternative) throws JSONException {
            super(context, alternative);

            setOriginalLetter(alternative.getString("letter"));
        }

        public String getOriginalLetter() { return originalLetter; }
        public void setOriginalLetter(String originalLetter) {
            this.originalLetter = originalLetter;
        }
    }
    //endregion

    private int id, time, imgOnlyQnt = 0;

    private BaseObject qtext;
    private Part[] parts;
    private Alternative[] alternatives;

    /**
     * An empty string means unanswered, which isAnswered checks, and position -1 means no position
     * chosen.
     */
    private String givenAnswer = "";
    private int givenAnswerPos = -1;

    /**
     * Any exception is caught: id becomes -1 and the error is logged. Fields assigned before the
     * failure keep their values and later ones stay null, so callers can detect the failure
     * through getId().
     */
    public Question(Context context, JSONObject question){
        try{
            // Parse Question
            id = question.getInt("id");

            // Parse the question text
            qtext = new BaseObject(context, question.getJSONObject("question"));

            // Parse the parts
            JSONArray partArray = question.getJSONArray("parts");
            if( partArray.length() > 0 ) {
                ArrayList<Part> validParts = new ArrayList<>();
                for (int i = 0; i < partArray.length(); i++) {
                    Part part = new Part(context, partArray.getJSONObject(i));

                    // A joined part's text, with its placeholders already replaced, and its images
                    // are folded into the question text. It is neither kept in parts nor counted.
                    if( part.isJoin() ){
                        qtext.appendText(part.getText());
                        qtext.addImages(part.getImages());
                    } else{
                        validParts.add(part);
                        if( part.getType() == 1 ) imgOnlyQnt++;
                    }
                }

                parts = validParts.toArray(new Part[0]);
            } else {
                parts = new Part[0];
            }

            // Parse the alternatives
            JSONArray alternArray = question.getJSONArray("alternatives");
            if( alternArray.length() > 0 ) {
                alternatives = new Alternative[alternArray.length()];
                for( int i=0; i<alternArray.length(); i++ ){
                    alternatives[i] = new Alternative(context, alternArray.getJSONObject(i));
                }
            } else {
                alternatives = new Alternative[0];
            }

            // Runs once per construction, so positions used later by setGivenAnswer and
            // getAlternative refer to this shuffled order.
            shuffleAlternatives();
        } catch (Exception e){
            id = -1;
            Log.e("RedeEducação", "Error parsing Question JSON! -> " + e.getMessage());
        }
    }

    public int getId(){ return id; }

    public BaseObject getQtext() { return qtext; }
    public void setQtext(BaseObject qtext) { this.qtext = qtext; }

    public Part[] getParts() { return parts; }
    public void setParts(Part[] parts) { this.parts = parts; }

    public Alternative[] getAlternatives() { return alternatives;  }
    public void setAlternatives(Alternative[] alternatives) { this.alternatives = alternatives; }

    /**
     * These two setters change their fields independently, with no check that letter and position
     * agree.
     */
    public void setGivenAnswer(String ga) { this.givenAnswer = ga; }
    public void setGivenAnswerPos(int pos) { this.givenAnswerPos = pos; }
    /**
     * pos indexes the shuffled array: if JSON order A,B,C became C,A,B, pos 0 stores "C". A pos
     * outside the array throws ArrayIndexOutOfBoundsException.
     */
    public void setGivenAnswer(int pos){
        this.givenAnswer = alternatives[pos].getOriginalLetter();
        this.givenAnswerPos = pos;
    }
    public String getGivenAnswer() { return givenAnswer; }
    public int getGivenAnswerPos() { return givenAnswerPos; }

    public void setTime(int time) { this.time = time; }

    public int getTime(){ return time; }

    /**
     * alpha is a position in the shuffled order, and an out-of-range value returns null.
     */
    public String getAlternative(int alpha) {
        if( alpha >= 0 && alpha < getAlternativesSize() ) {
            return alternatives[alpha].getText();
        }

        return null;
    }

    /**
     * Collects question-text images, then part images, then alternative images, keeping
     * duplicates. Entries are the original URLs, and images of joined parts come through qtext.
     */
    public ArrayList<String> getAllImages(){
        ArrayList<String> toRet = new ArrayList<>();

        ArrayList<String> imgs = qtext.getImages();
        if( imgs != null ) toRet.addAll(imgs);

        for( int i=0; i<parts.length; i++ ){
            imgs = parts[i].getImages();
            if( imgs != null ) toRet.addAll(imgs);
        }

        for( int i=0; i<alternatives.length; i++ ){
            imgs = alternatives[i].getImages();
            if( imgs != null ) toRet.addAll(imgs);
        }

        return toRet;
    }

    public int getPartsSize(){ return parts.length; }
    public int getImagePartsSize(){ return imgOnlyQnt; }
    public int getAlternativesSize() { return alternatives.length;   }
    public void addTime(int time) { this.time += time; }
    public boolean isAnswered(){
        return !getGivenAnswer().isEmpty();
    }

    /**
     * Fisher–Yates shuffle. For each i from the last index down to 1, it swaps element i with a
     * random j in 0..i. With three elements, i=2 picks j from 0..2 and then i=1 picks j from 0..1.
     * Arrays of zero or one element are left unchanged.
     */
    private void shuffleAlternatives(){
        final Random rand = new Random();
        int j;
        Alternative temp;

        for( int i=alternatives.length-1; i>0; i-- ){
            j = rand.nextInt(i+1);
            temp = alternatives[j];
            // Swapping
            alternatives[j] = alternatives[i];
            alternatives[i] = temp;
        }
    }
}
