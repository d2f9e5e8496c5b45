/*
 * Posts a request body to the rating server and, when the reply is a JSON object with a string
 * userid, stores that value in preferences under USER_ID_PREF. requestUserID drives the exchange,
 * while readStream and readMessage turn the reply text into the ID. They yield null when the field
 * is missing or the reply cannot be parsed.
 */
package de.galvirix.tvproapp.tvpro.communication;

import android.app.Activity;
import android.util.JsonReader;

import de.galvirix.tvproapp.tvpro.fragments.settings.util.TVProPreferenceUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class FetchUserID extends RatingServerRequest{
	
	private FetchUserID(){}

    public static FetchUserID getInstance() {
        return FetchUserIDHolder.INSTANCE;
    }

    private static
    class FetchUserIDHolder {

        public static final FetchUserID INSTANCE = new FetchUserID();

    }

    public
    boolean requestUserID(Activity act,
    String requestBody) {
        String userRating = null;
        boolean isRatingSend = false;
        String result = requestServerPost(requestBody);
        if (result != null) {
            try {
                userRating = readStream(result);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Both a null reply and a null parsed ID give false, and nothing is stored.
        if (userRating != null) {
            isRatingSend = true;
            TVProPreferenceUtil.storeStringPrefByKey("USER_ID_PREF",
                                                     userRating,
                                                     act);
        }
        return isRatingSend;
    }
	
    private
    String readStream(String inputStream) throws IOException {
        // Wraps the string in a UTF-8 byte stream for the Android JsonReader; any exception while
        // parsing becomes null, and the reader is closed either way.
        ByteArrayInputStream in = new ByteArrayInputStream(inputStream.getBytes("UTF-8"));
        JsonReader reader = new JsonReader(new InputStreamReader(in,
                                                                 "UTF-8"));
        try {
            return readMessage(reader);
        } catch (Exception e) {
            return null;
        } finally {
            reader.close();
        }
    }

    private
    String readMessage(JsonReader reader) throws IOException {
        String message = null;
        // Expects one top-level object; other fields are skipped, and if userid appears twice the
        // last value wins.
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("userid")) {
                message = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return message;
    }
	
	

}
