/*
 * Controls an ngrok tunnel run by the Python module NgrokService through Chaquopy, and reports
 * each outcome to BackEndPlugin.serverCallBack as a short code. The constructor starts the Python
 * runtime that every other method needs. startServer calls startNgrok and maps the public url or
 * the Python exception name to a code. On one kind of ngrok error it takes the next entry from
 * BackEndPlugin.lineNos, reads that line of the raw tokens resource and passes it to config.
 */
package com.calvolin.pythonbackend;

import com.chaquo.python.PyException;
import com.chaquo.python.PyObject;
import com.chaquo.python.Python;
import com.chaquo.python.android.AndroidPlatform;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StartServer {

    /**
     * Starts Python only if it is not already running, so creating several instances reuses one
     * runtime.
     */
    public StartServer() {
        if (!Python.isStarted()) {
            Python.start(new AndroidPlatform(BackEndPlugin.mainActivity.getApplicationContext()));
        }
    }

    public void startServer()
    {

        String error_type = "";
        String message = "";
        int i = 0;
        try {
            PyObject publicUrl = Python.getInstance().getModule("NgrokService").callAttr("startNgrok");
            // On success, error_type holds the tunnel's public url. It matches none of the names
            // below, so the callback receives it unchanged.
            error_type += publicUrl.toString();
        }
        catch (PyException err){
            // Skip the fixed prefix and take the Python exception name up to the first ':'
            String error = err.toString().substring(31);
            while(i < error.length() && error.charAt(i) != ':' ){
                error_type+=error.charAt(i);
                i++;
            }
            message = error;
        }
        // Codes sent: "1" when a token was applied, "4" when no line numbers remain or on a URL
        // error, "0" for other ngrok errors, "2" for a permission error and "3" for an HTTP error.
        // Anything else passes error_type through, which is the url on success or the exception
        // name.
        if(error_type.equals("PyngrokNgrokError"))
        {
            // A new token is swapped in only when characters 55 to 57 of the message read "You",
            // so the message must be at least 58 characters long.
            if(message.substring(55,58).equals("You"))
            {
                if(BackEndPlugin.lineNos.size() != 0)
                {
                    String token = readToken(BackEndPlugin.lineNos.remove());
                    configServer(token);
                    BackEndPlugin.serverCallBack.onServerCallBack("1");
                }
                else
                    BackEndPlugin.serverCallBack.onServerCallBack("4");
            }
            else
                BackEndPlugin.serverCallBack.onServerCallBack("0");
        }
        else if(error_type.equals("PermissionError"))
            BackEndPlugin.serverCallBack.onServerCallBack("2");
        else if(error_type.equals("PyngrokNgrokHTTPError"))
            BackEndPlugin.serverCallBack.onServerCallBack("3");
        else if(error_type.equals("PyngrokNgrokURLError"))
            BackEndPlugin.serverCallBack.onServerCallBack("4");
        else
            BackEndPlugin.serverCallBack.onServerCallBack(error_type);
    }

    /**
     * Returns line lineNo, counted from 0, of the raw tokens resource; for example, lineNo 2 gives
     * the third line. Returns an empty string if the file has fewer lines or reading fails.
     */
    public String readToken(int lineNo)
    {
        String token = "";

        try {
            InputStream inputStream = BackEndPlugin.mainActivity.getResources().openRawResource(R.raw.tokens);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

            String line;

            int cur = 0;
            while((line = bufferedReader.readLine() )!= null){
                if(lineNo == cur) {
                    token += line;
                    break;
                }
                cur++;
            }

            bufferedReader.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return token;
    }

    public void configServer(String token)
    {
        Python.getInstance().getModule("NgrokService").callAttr("config",token);
    }

    public void permit(){
        Python.getInstance().getModule("NgrokService").callAttr("permit");
    }

    public void configure()
    {
        String token;
        // Each call uses up one line number, so no token index is reused; unlike startServer,
        // success sends no callback.
        if(BackEndPlugin.lineNos.size() != 0)
        {
            token = readToken(BackEndPlugin.lineNos.remove());
            configServer(token);
        }
        else
            BackEndPlugin.serverCallBack.onServerCallBack("4");
    }

    public void stopServer()
    {
        Python.getInstance().getModule("NgrokService").callAttr("closeNgrok");
    }
}
