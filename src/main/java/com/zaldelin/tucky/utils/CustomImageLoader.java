/*
 * Volley image loader whose requests are authenticated by a header computed per request. Each
 * request fetches a fixed host plus the given path. Its headers are built when Volley asks for
 * them. The Authorization value is Base64 of "timestamp:token:digest", where the digest is the
 * SHA-256 hex of "clientId:timestamp:GET:path". updateContext supplies the context passed to
 * ManageUserPreference.getUser while the headers are built.
 */
package com.zaldelin.tucky.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.zaldelin.tucky.models.User;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class CustomImageLoader extends ImageLoader {

    private Context mContext;
    /**
     * Holds the last Authorization value built by any request of this loader.
     */
    private String base64 = null;
    private String mRequestUrl = null;

    public CustomImageLoader(RequestQueue queue, ImageCache imageCache) {
        super(queue, imageCache);
    }

    @Override
    protected Request<Bitmap> makeImageRequest(final String requestUrl, int maxWidth, int maxHeight, ImageView.ScaleType scaleType, final String cacheKey) {
        // The field is overwritten by every request, so it holds only the most recent path.
        this.mRequestUrl = requestUrl;
        // RGB_565 decodes at 2 bytes per pixel with no alpha channel.
        ImageRequest request = new ImageRequest("https://api.vendor.example" + this.mRequestUrl,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap bitmap) {
                        // Hands the result back under cacheKey, so the base loader can fill its
                        // cache and notify the views waiting on that key.
                        onGetImageSuccess(cacheKey, bitmap);
                    }
                }, maxWidth, maxHeight, scaleType, Bitmap.Config.RGB_565, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onGetImageError(cacheKey, error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();

                // The return value is discarded; the token below is read from User.getInstance().
                new ManageUserPreference().getUser(mContext);

                // Seconds since the epoch; 12345678 ms becomes 12345 s.
                long timestamp = System.currentTimeMillis() / 1000L;
                // Sign the URL of this request, not the last one requested through the loader
                String cred = Const.clientId+":"+timestamp+":GET:"+requestUrl;
                String sha256 = sha256(cred);
                // With timestamp 12345, token "abc" and digest h, this gives "12345:abc:h".
                String pass = timestamp+":" + User.getInstance().getToken()+":"+sha256;
                byte[] data;
                try {
                    data = pass.getBytes("UTF-8");

                    // NO_WRAP keeps the output free of line breaks, which a header value needs.
                    base64 = Base64.encodeToString(data, Base64.NO_WRAP);
                    params.put("Accept", "image/*");
                    params.put("Authorization", base64);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                return params;
            }
        };
        return request;
    }

    /**
     * Returns a 64-character lowercase hex digest. Checked exceptions are rethrown unchecked.
     */
    public static String sha256(String base) {
        try{
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(base.getBytes("UTF-8"));
            StringBuffer hexString = new StringBuffer();

            for (int i = 0; i < hash.length; i++) {
                // Masking with 0xff turns a negative byte into 0 to 255; for example, -1 becomes
                // 255, which prints as "ff".
                String hex = Integer.toHexString(0xff & hash[i]);
                // Pads single-digit values, so byte 0x0A yields "0a" rather than "a", which keeps
                // every byte at two characters.
                if(hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }

            return hexString.toString();
        } catch(Exception ex){
            throw new RuntimeException(ex);
        }
    }

    public void updateContext(Context context) {
        this.mContext = context;
    }
}
