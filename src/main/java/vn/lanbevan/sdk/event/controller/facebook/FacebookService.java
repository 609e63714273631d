/*
 * Wraps the Facebook Android SDK's Session, Request and WebDialog APIs behind one shared instance
 * from getInstance, so callers can log in, read Graph data, post to feeds and walls, send app
 * requests and open a page. Several public operations first check isLoggedIn and, when no open
 * session exists, call login with a listener that reruns the same operation once the session
 * opens. login stores a SessionStatusCallback in the statusCallback field, and that callback
 * reports the access token and unregisters itself once the active session is open. Dialogs are
 * bound to the activity from MTSDK.getInstance().getActivity(), and several results reach their
 * ResultListener on that activity's UI thread.
 */
package vn.lanbevan.sdk.event.controller.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.internal.Utility;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.sdk.event.mtsdk.MTSDK;
import vn.lanbevan.sdk.lib.ResultListener;

public class FacebookService {

    /**
     * Log tag used when postWall cannot parse its JSON input.
     */
    protected static final String     TAG           = "AndroidSocialNetwork";
    /**
     * Base for getAvatarURL, which appends the user id and picture path directly with no extra
     * separator.
     */
    public static final String        graphUrl      = "http://graph.facebook.com/";
    /**
     * Created on the first getInstance call and returned by every later call.
     */
    static FacebookService            instance;
    static final String               loadingName   = "...";
    /**
     * Sent only when login opens an existing session that is neither opened nor closed; the
     * openActiveSession paths pass no permission list.
     */
    private static final List<String> PERMISSIONS   = Arrays.asList( "publish_stream",
            "user_friends", "publish_actions", "invitable_friends" );
    /**
     * Static id-to-name map read by getName; only ids already present here produce a callback.
     */
    static ArrayMap<String, String> cacheFBName = new ArrayMap<String, String>();


    /**
     * Holds the callback from the most recent login call. SessionStatusCallback removes whatever
     * this field holds at that moment, so a newer login changes which callback gets removed.
     */
    SessionStatusCallback             statusCallback;
    Session.StatusCallback statusCallbacks = new Session.StatusCallback() {

        @Override
        public void call( Session session, SessionState state, Exception exception ) {
            String message = "Facebook session status changed - " + session.getState() + " - Exception: " + exception;

            if( !session.isOpened() && session.getPermissions().contains( "publish_actions" ) ) {
            }
        }
    };

    boolean                           test          = true;


    public static FacebookService getInstance() {
        if( instance == null ) instance = new FacebookService();

        return instance;
    }

    /**
     * Builds a requests dialog from caller-supplied params against the active session and sets its
     * window fullscreen before showing it.
     */
    private void openInviteDialog( Activity activity, Bundle params ) {
        WebDialog dialog = new WebDialog.RequestsDialogBuilder(
                activity, Session.getActiveSession(), params ).setOnCompleteListener( new WebDialog.OnCompleteListener() {

            @Override
            public void onComplete( Bundle values, FacebookException error ) {

            }
        } ).build();

        Window dialog_window = dialog.getWindow();
        dialog_window.setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN );
        dialog.show();
    }

    /**
     * Shows the invite requests dialog with localized title and message. A returned "request" id
     * selects the success message, and a bundle without one selects the no-friend message.
     */
    private void sendRequestDialog() {

        WebDialog requestsDialog =
                (new WebDialog.RequestsDialogBuilder( MTSDK.getInstance().getActivity(),
                        Session.getActiveSession() ) )
                        .setTitle( MTSDK.getInstance().getActivity().getString( R.string.common_invite_title ) )
                        .setMessage( MTSDK.getInstance().getActivity().getString( R.string.common_invite_string ) )
                        .setOnCompleteListener( new WebDialog.OnCompleteListener() {

                            @Override
                            public void onComplete( Bundle values, FacebookException error ) {
                                // When values is null, no message is shown.
                                if( values != null ) {
                                    String request_id = values.getString( "request" );
                                    if( request_id != null ) {
                                        showInfoDialog( MTSDK.getInstance().getActivity()
                                                .getString( R.string.common_invite_success ) );
                                    }
                                    else {
                                        showInfoDialog( MTSDK.getInstance().getActivity()
                                                .getString( R.string.common_invite_no_friend ) );
                                    }
                                }
                            }
                        } ).build();

        requestsDialog.show();
    }

    /**
     * Modal alert with one OK button that cancels it; setCancelable(false) keeps the back key from
     * dismissing it. The title is always error_dialog_title, even for the success message.
     */
    private void showInfoDialog( String string ) {
        AlertDialog.Builder builder = new AlertDialog.Builder( MTSDK.getInstance().getActivity() );
        builder.setTitle( MTSDK.getInstance().getActivity().getString( R.string.error_dialog_title ) );
        builder.setMessage( string ).setCancelable( false ).setNegativeButton( "OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick( DialogInterface dialog, int id ) {
                dialog.cancel();
            }
        } );
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * POSTs the caller's bundle as parameters to me/feed through a RequestAsyncTask; no result is
     * reported back to the caller.
     */
    public void PostToWall( Bundle bundle ) {
        Session session = Session.getActiveSession();

        Request.Callback callback = new Request.Callback() {

            @Override
            public void onCompleted( Response response ) {
                if( response.getError() == null ) {

                    GraphObject obj = response.getGraphObject();

                    String successString = null;

                    JSONObject responseJSON = obj.getInnerJSONObject();
                    try {
                        // A created feed post's id is read from the "id" field of the response
                        // object.
                        successString = responseJSON.getString( "id" );
                    }
                    catch( JSONException e ) {
                        Log.i( "Facebook error", "JSON error " + e.getMessage() );
                    }

                }

            }
        };
        Request request = new Request( Session.getActiveSession(), "me/feed", bundle, HttpMethod.POST, callback );
        RequestAsyncTask task = new RequestAsyncTask( request );
        task.execute();
    }

    /**
     * Queries me/likes/pageId with executeBatchAndWait, so the calling thread blocks until the
     * response arrives. When the session is not opened, nothing runs and the listener is never
     * called; an active session must exist.
     */
    public void checkLike( final String pageId, final ResultListener<String> checkComplete ) {
        Session session = Session.getActiveSession();
        if( session.isOpened() ) {
            Request.Callback callback = new Request.Callback() {

                @Override
                public void onCompleted( Response response ) {

                    JSONObject graph = response.getGraphObject().getInnerJSONObject();
                    JSONArray data = null;
                    try {
                        // Success is reported with a null result as soon as a "data" array exists,
                        // whatever it holds. onSuccess is posted to the UI thread, while onFail is
                        // called directly on the callback's thread.
                        data = graph.getJSONArray( "data" );

                        if( checkComplete != null ) {
                            MTSDK.getInstance().getActivity().runOnUiThread( new Runnable() {

                                @Override
                                public void run() {
                                    checkComplete.onSuccess( null );
                                }
                            } );
                        }
                    }
                    catch( JSONException e ) {
                        if( checkComplete != null ) {
                            checkComplete.onFail( e.getMessage() );
                        }
                    }
                }
            };
            Request request = Request.newGraphPathRequest( Session.getActiveSession(), "me/likes/" + pageId, callback );
            Request.executeBatchAndWait( request );

        }
    }

    /**
     * After login succeeds, GETs the invitable_friends edge with a fixed excluded_ids list and
     * writes the raw response only to the log.
     */
    public void doCustomeInviteFacebook( String nonAppUserIds ) {
        login( new ResultListener<String>() {

            @Override
            public void onFail( String error ) {

            }

            @Override
            public void onSuccess( String result ) {
                new Request(
                        Session.getActiveSession(),
                        "/me/invitable_friends?excluded_ids=['AVnSFBRzkQKBQft_71JNFmFadVTeYAHkWgZKFKkKb0RSDAnHCmcrqlxUB4YCktSTrdfkaLpULk2gW--ozoCBc0x6weWchuEdKQqwjGjkQSIUKw','AVlrtKbsu0NGfOXPOgSN-ckUUDLhwVIF2QsOHZmpzHws5t5E49UjB0JycKP9C3kuLndQYCGlh3gG2IF5YTxL_VkOXdHpbzjApq50tHVUzIICow','AVkIOFqFFRQXZEptXYhG22P6f8A-6JXz45PMx_Bwrba-NV5iNLXNfwZQgf89-H728bpmjDozv9MgU-XwbpOlZwxlfMd2J1T8QLXWcglxIIyRvg','AVkGuRtlhODDRdYTp_aIpXC_ljxE0H7Jkx8v54OFTsDdCj3zJkZ1H_y6vy5iwAxubCIGViXBp23SAsXkBBQFZIsicdFIZICDCqSgBguaDDIfyg']",
                        null,
                        HttpMethod.GET,
                        new Request.Callback() {

                            public void onCompleted( Response response ) {

                                if( response == null ) Log.w( "123", "null" );
                                if( response != null && response.getRawResponse() != null ) Log.w( "123", response
                                        .getRawResponse() );
                                else Log.w( "123", "null respone" );
                            }
                        }
                ).executeAsync();
            }
        } );

    }

    /**
     * Issues a GET on graphPath with params. executeAndWait runs on a new thread, so the caller is
     * not blocked and the callback, and therefore the listener, runs on that worker thread rather
     * than the UI thread.
     */
    public void doGraphApi( final String graphPath, final Bundle params, final ResultListener<GraphObject> result ) {
        if( isLoggedIn() ) {
            Request.Callback callback = new Request.Callback() {

                @Override
                public void onCompleted( Response response ) {
                    com.facebook.model.GraphObject graphResult = response.getGraphObject();
                    FacebookRequestError error = response.getError();
                    // A request error goes to onFail with its message; otherwise the GraphObject,
                    // which may be null, goes to onSuccess.
                    if( error != null ) {
                    	result.onFail(error.getErrorMessage());	
                    }
                    else {
                    	result.onSuccess(graphResult);
                    }
                }
            };
            final Request request = new Request( Session.getActiveSession(), graphPath, params, HttpMethod.GET, callback );
            Thread newThread = new Thread( new Runnable() {

                @Override
                public void run() {
                    Request.executeAndWait( request );                    
               }
            } );
            
            newThread.start();
            
        }
        else {
            // login's success reruns this method with the same arguments. Login never calls
            // onFail, so result gets no call when login does not complete.
            login( new ResultListener<String>() {

                @Override
                public void onFail( String error ) {
                    
                }

                @Override
                public void onSuccess( String token ) {
                    doGraphApi( graphPath, params, result );
                }
            } );
        }
    }
    
    /**
     * Turns session state changes into a ResultListener call. Each time it fires while the active
     * session is opened, it unregisters the callback held in statusCallback and reports the token;
     * it never calls onFail, so a cancelled or failed login leaves the listener uncalled.
     */
    private class SessionStatusCallback implements Session.StatusCallback {

        public ResultListener<String> _onComplete;
        
        public SessionStatusCallback(ResultListener<String> onComplete) {
            _onComplete = onComplete;
        }
        
        @Override
        public void call( Session session, SessionState state, Exception exception ) {            
            // Tests Session.getActiveSession() rather than the session argument, and ignores state
            // and exception.
            if( Session.getActiveSession().isOpened() ) {
                // Removes the field's current value, which is this object only if no later login
                // replaced it.
                session.removeCallback( statusCallback );
                
                if( _onComplete != null) { 
                    _onComplete.onSuccess( Session.getActiveSession().getAccessToken() );
                }
            }
                
        }
        
    };

    
    /**
     * Returns null only when there is no active session.
     */
    public String getAccessToken() {
        if( Session.getActiveSession() != null ) { return Session.getActiveSession().getAccessToken(); }
        return null;
    }

    public String getAvatarURL( String userId ) {
        return graphUrl + userId + "/picture?type=large";
    }

    /**
     * Sends an async me request when logged in. onSuccess receives the user whenever a response
     * object exists, so the user can be null; onFail is never called.
     */
    public void getMeProfile( final ResultListener<GraphUser> result ) {
        if( isLoggedIn() ) {
            Request.newMeRequest( Session.getActiveSession(), new Request.GraphUserCallback() {

                @Override
                public void onCompleted( GraphUser user, Response response ) {
                    // A null response produces no callback at all.
                    if(response != null) result.onSuccess( user );
                }

            } ).executeAsync();
        }
        else {
            login( new ResultListener<String>() {

                @Override
                public void onFail( String error ) {
                    
                }

                @Override
                public void onSuccess( String token ) {
                    getMeProfile( result );
                }
            } );

        }
    }

    /**
     * Lookup in cacheFBName only: the listener is called synchronously on a hit and not at all on
     * a miss or when listener is null.
     */
    public void getName( final String fbId, ResultListener<String> listener ) {
        String name = cacheFBName.get( fbId );
        if( name != null && listener != null ) listener.onSuccess( name );

    }

    /**
     * Logs in when needed, then shows the invite dialog from sendRequestDialog.
     */
    public void inviteFriend() {
        login( new ResultListener<String>() {
            
            @Override
            public void onSuccess( String result ) {
                sendRequestDialog();
            }
            
            @Override
            public void onFail( String error ) {
                
            }
        } );
    }
    
    public void inviteFriends() {
        
    }

    public boolean isLoggedIn() {
        return( Session.getActiveSession() != null && Session.getActiveSession().isOpened() );
    }

    public void likePage( String pageId ) {
        try {
            String link = "fb://page/" + pageId;
            Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( link ) );
            MTSDK.getInstance().getActivity().startActivity( intent );
        }
        catch( ActivityNotFoundException e ) {
            String link = "http://touch.facebook.com/pages/x/" + pageId;
            Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( link ) );
            MTSDK.getInstance().getActivity().startActivity( intent );
        }

    }

    /**
     * Replaces statusCallback first, even on the already-open path. An opened session reports its
     * token at once without the status callback, a session that is neither opened nor closed is
     * opened for read with PERMISSIONS, and a closed or absent session goes through
     * openActiveSession with login UI allowed.
     */
    public void login( ResultListener<String> onComplete ) {
        statusCallback = new SessionStatusCallback( onComplete );
        Session session = Session.getActiveSession();
        if( session != null ) {
            if( session.isOpened() ) {
                if( onComplete != null ) onComplete.onSuccess( session.getAccessToken() );
            }
            else if( !session.isOpened() && !session.isClosed() ) {
                session.openForRead( new Session.OpenRequest(
                        MTSDK.getInstance().getActivity() ).setPermissions( PERMISSIONS ).setCallback(
                        statusCallback ) );
            }
            else {
                Session.openActiveSession( MTSDK.getInstance().getActivity(), true, statusCallback );
            }
        }
        else {
            Session.openActiveSession( MTSDK.getInstance().getActivity(), true, statusCallback );
        }
        
    }

    /**
     * Closes the session and clears its stored token only when it is opened, and the listener gets
     * onSuccess(null) in every case. A non-null active session is required.
     */
    public void logout( final ResultListener<String> logoutCallback ) {

        final Session session = Session.getActiveSession();

        if( session.isOpened() ) {
            session.closeAndClearTokenInformation();
        }

        if( logoutCallback != null ) {
            logoutCallback.onSuccess( null );
        }

    }

    /**
     * Builds the caption and photo bytes into a POST to me/photos and starts it asynchronously
     * from the UI thread. Success passes the new photo's "id" property, and any response without a
     * graph object calls onFail(null).
     */
    public void postPhoto( final byte[] data , final String caption, final ResultListener<Object> onComplete ) {

        MTSDK.getInstance().getActivity().runOnUiThread( new Runnable() {

            @Override
            public void run() {
                Bundle parameters = new Bundle();

                parameters.putString( "caption", caption );

                parameters.putByteArray( "photo", data );
                Request request = new Request( Session.getActiveSession(), "me/photos", parameters, HttpMethod.POST, new Request.Callback() {

                    @Override
                    public void onCompleted( Response response ) {
                        if( response.getGraphObject() != null ) {
                            if( onComplete != null ) {
                                onComplete.onSuccess( response.getGraphObject().getProperty( "id" ) );
                            }
                        }
                        else {
                            if( onComplete != null ) {
                                onComplete.onFail( null );
                            }
                        }
                    }
                } );
                request.executeAsync();
            }
        } );
    }

    /**
     * Assembles a flat JSON object by string concatenation and hands it to postWall, which turns
     * each key into a feed dialog parameter. For example userId "42" and name "Hi" produce
     * {"to":"42","name":"Hi",...} with the remaining fields in the same form.
     */
    public void postToOtherWall( String userId, String name, String caption, String description, String link,
            String imageUrl,
            ResultListener<String> onComplete ) {

        String jsonString = "{\"to\":\"" + userId + "\"";
        jsonString += ",\"name\":\"" + name + "\"";
        jsonString += ",\"caption\":\"" + caption + "\"";
        jsonString += ",\"description\":\"" + description + "\"";
        jsonString += ",\"link\":\"" + link + "\"";
        jsonString += ",\"picture\":\"" + imageUrl + "\"";
        jsonString += "}";

        postWall( jsonString, onComplete );
    }

    /**
     * Copies every top-level key of jsonString into a Bundle of string parameters for the feed
     * dialog, then builds and shows it on the UI thread. On a parse failure the message is logged
     * and the dialog opens with whatever parameters were added before the failure.
     */
    public void postWall( final String jsonString, final ResultListener<String> onCompleted ) {
        if( isLoggedIn() ) {
            Bundle postParams = new Bundle();
            try {

                JSONObject object = new JSONObject( jsonString );

                // Keys are collected into a list first, then each value is read with getString,
                // which turns numbers and booleans into their string form.
                Iterator<String> iterator = object.keys();
                ArrayList<String> listKey = new ArrayList<String>();

                while( iterator.hasNext() ) {
                    String key = iterator.next();
                    listKey.add( key );
                }

                for( int i = 0; i < listKey.size(); i++ ) {
                    String key = listKey.get( i );
                    String value = object.getString( key );

                    postParams.putString( key, value );
                }

            }
            catch( Exception e ) {
                Log.d( TAG, e.getMessage() );
            }

            final WebDialog.FeedDialogBuilder builder = new WebDialog.FeedDialogBuilder( MTSDK.getInstance().getActivity(),
                    Session.getActiveSession(), postParams );

            builder.setOnCompleteListener( new WebDialog.OnCompleteListener() {

                @Override
                public void onComplete( Bundle values, FacebookException error ) {
                    // A bundle with a non-empty post_id calls onSuccess, a bundle without one
                    // calls nothing, and a null bundle passes the error's message to onFail.
                    if( values != null ) {
                        String postId = values.getString( "post_id" );
                        if( !Utility.isNullOrEmpty( postId ) ) {
                            onCompleted.onSuccess( postId );
                        }
                    }
                    else {
                        onCompleted.onFail( error.getMessage() );
                    }
                }
            } );

            // The dialog is built and shown on the UI thread, so postWall can be called from a
            // background thread such as a login callback.
            MTSDK.getInstance().getActivity().runOnUiThread( new Runnable() {

                @Override
                public void run() {
                    WebDialog feedDialog = builder.build();
                    feedDialog.show();
                }
            } );
        }
        else {
            login( new ResultListener<String>() {

                @Override
                public void onFail( String error ) {
                    
                }

                @Override
                public void onSuccess( String result ) {
                    postWall( jsonString, onCompleted );
                }
            } );
        }


    }

    /**
     * Joins userIds with commas into the dialog's "to" field, so {"1","2"} becomes "1,2", and a
     * null array leaves it empty.
     */
    public void sendRequest( String[] userIds, String title, String message, String link, String data,
            final ResultListener<String> onCompleted ) {
        String ids = "";
        if( userIds != null ) {
            for( int i = 0; i < userIds.length; i++ ) {
                ids += userIds[i];
                if( i < userIds.length - 1 ) ids += ",";
            }
        }
        final WebDialog.RequestsDialogBuilder loginDialog = new WebDialog.RequestsDialogBuilder( MTSDK.getInstance().getActivity(),
                Session.getActiveSession() );
        loginDialog.setMessage( message );
        loginDialog.setTitle( title );

        loginDialog.setTo( ids );
        loginDialog.setOnCompleteListener( new WebDialog.OnCompleteListener() {

            @Override
            public void onComplete( Bundle values, FacebookException error ) {
                // A bundle with no request id reports nothing to the listener.
                if( values != null ) {
                    String requestId = values.getString( "request" );
                    if( !Utility.isNullOrEmpty( requestId ) ) {
                        String ids = "";
                        // every entry except "request" is a "to[i]" recipient
                        int count = values.size() - 1;
                        // With request=R, to[0]=A and to[1]=B, count is 2 and ids becomes "A","B",
                        // giving { "requestID": "R", "token" : the access token, "ids":
                        // ["A","B"]}.
                        for( int i = 0; i < count; i++ ) {
                            ids += "\"" + values.getString( "to[" + i + "]" ) + "\"";
                            if( i < count - 1 ) ids += ",";
                        }

                        final String returnData = String.format(
                                "{ \"requestID\": \"%s\", \"token\" : \"%s\", \"ids\": [%s]}", requestId,
                                Session.getActiveSession().getAccessToken(), ids );
                        // Both the success and failure results are posted to the UI thread before
                        // the listener is called.
                        if( onCompleted != null ) {
                            MTSDK.getInstance().getActivity().runOnUiThread( new Runnable() {

                                @Override
                                public void run() {
                                    onCompleted.onSuccess( returnData );
                                }
                            } );
                        }
                    }
                }
                else {
                    if( onCompleted != null ) {
                        MTSDK.getInstance().getActivity().runOnUiThread( new Runnable() {

                            @Override
                            public void run() {
                                onCompleted.onFail( error.getMessage() );
                            }
                        } );
                    }
                }
            }
        } );

        // Building and showing the dialog happens on the UI thread, whichever thread called
        // sendRequest.
        MTSDK.getInstance().getActivity().runOnUiThread( new Runnable() {

            @Override
            public void run() {
                loginDialog.build().show();
            }
        } );
    }
}
