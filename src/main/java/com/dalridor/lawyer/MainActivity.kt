/*
 * Hosts one X5 WebView that shows the remote lawyer order page and connects it to native features.
 * When the page asks for a file, the WebView's callback is parked in mUploadMessage until
 * onActivityResult answers it or clears it. The page can call nativeShare over the "h5CallNative"
 * bridge, which stores a JSON share object and opens ShareDialog. The user's pick comes back
 * through friend or timeline into share, which sends the object to WeChat. On start the activity
 * also asks for storage permission and polls a version endpoint that may offer app-market choices.
 */
package com.dalridor.lawyer

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.KeyEvent
import android.webkit.JavascriptInterface
import android.webkit.WebSettings

import com.dalridor.user.MarketDialog
import com.lxj.xpopup.XPopup
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.smtt.export.external.interfaces.SslError
import com.tencent.smtt.export.external.interfaces.SslErrorHandler
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.sdk.CookieManager
import com.tencent.smtt.sdk.CookieSyncManager
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient

import java.io.IOException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.util.HashMap

import kotlinx.android.synthetic.main.activity_main.*

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

class MainActivity : AppCompatActivity(), ShareDialog.ShareClickListener {
    private lateinit var mContext: Context
    /**
     * Set by onShowFileChooser and answered later from onActivityResult; clearUploadMessage
     * answers it with null and drops it.
     */
    private var mUploadMessage: ValueCallback<Array<Uri>>? = null
    private val FILE_CHOOSER_RESULT_CODE = 1
    /**
     * Holds the last payload passed to nativeShare; share reads its url, title and describe keys
     * and does nothing while it is null.
     */
    private var mShareObject: JSONObject? = null

    @SuppressLint("SetJavaScriptEnabled", "ObsoleteSdkInt")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        mContext = this
        window.setFormat(PixelFormat.TRANSLUCENT)
        webView.settings.javaScriptEnabled = true
        // Compatibility mode lets a secure page load some insecure subresources, following the
        // rules of WebSettings.
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        webView.webChromeClient = object : WebChromeClient() {
            // Each chooser request opens a picker for any file type. The callback is stored before
            // the picker launches so that onActivityResult can deliver the picked Uris. Returning
            // true tells the WebView the request is handled.
            override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                intent.type = "*/*"
                mUploadMessage = filePathCallback
                startActivityForResult(Intent.createChooser(intent, "选择图片"), FILE_CHOOSER_RESULT_CODE)
                return true
            }
        }
        webView.webViewClient = object : WebViewClient() {
            // Turns cookies on and persists them after each page load, using
            // CookieSyncManager.sync below Lollipop and CookieManager.flush from Lollipop on.
            override fun onPageFinished(web: WebView?, url: String?) {
                /* 设置cookie */
                val cookieManager = CookieManager.getInstance()
                cookieManager.setAcceptCookie(true)

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    CookieSyncManager.getInstance().sync()
                } else {
                    cookieManager.flush()
                }
                super.onPageFinished(web, url)
            }
            // Checked in order: WeChat pay links and tel: links go to external apps, and "/data/"
            // links go to the browser. Each of these returns true. Any other link falls through to
            // the default handling. A null request turns into the string "null", so it matches no
            // branch.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                if (request?.url.toString().startsWith("weixin://wap/pay?")) {
                    val payIntent = Intent()
                    payIntent.action = Intent.ACTION_VIEW
                    payIntent.data = request?.url
                    startActivity(payIntent)
                    return true
                }
                if (request?.url.toString().startsWith("tel:")) {
                    // ACTION_DIAL opens the dialer with the number filled in, without placing the
                    // call.
                    val intent = Intent(Intent.ACTION_DIAL, request?.url)
                    startActivity(intent)
                    return true
                }
                // Links containing "/data/" are opened in the system browser for download, and the
                // WebView does not load them either.
                if (request?.url.toString().contains("/data/")) {
                    downloadByBrowser(request?.url!!) //直接使用浏览器下载
                    return true
                }
                return super.shouldOverrideUrlLoading(view, request)
            }

            // Any certificate error cancels the load instead of going on with it.
            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                if (handler != null) {
                    handler.cancel()
                }
            }
        }
        // Exposes this activity's @JavascriptInterface methods, here nativeShare, to page scripts
        // under the name h5CallNative.
        webView.addJavascriptInterface(this,"h5CallNative")

        // The Referer header goes only with this first load, not with later navigations.
        val headers = HashMap<String, String>()
        headers["Referer"] = "lawyer.example"
        webView.loadUrl("https://lawyer.example/Wx/Laworder/index.html", headers)
        // 动态申请权限
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.requestPermissions(arrayOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE), 0)
        }
        checkVersion()
    }

    /**
     * 使用系统浏览器进行下载
     * @param url
     */
    private fun downloadByBrowser(url: Uri) {
        // ACTION_VIEW with CATEGORY_BROWSABLE hands the Uri to an app that can open browsable
        // links, and that app then fetches the file.
        val intent = Intent(Intent.ACTION_VIEW)
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.data = url
        startActivity(intent)
    }

    /**
     * Called from page script with a JSON string; a malformed string throws JSONException before
     * the dialog opens. The stored object is read later, when the dialog calls friend or timeline.
     */
    @Throws(JSONException::class)
    @JavascriptInterface
    fun nativeShare(msg: String) {
        mShareObject = JSONObject(msg)
        XPopup.Builder(this).asCustom(ShareDialog(this)).show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    }

    /**
     * Files are delivered only for a successful result with the chooser request code. A cancelled
     * result with any request code answers the pending callback with null. Any other combination
     * leaves the callback untouched.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == FILE_CHOOSER_RESULT_CODE && resultCode == RESULT_OK) {
            if (mUploadMessage != null) {
                onActivityResultAboveL(requestCode, resultCode, data)
            }
        } else if (resultCode == RESULT_CANCELED) {
            clearUploadMessage()
        }
    }

    /**
     * A multi-selection arrives in clipData and becomes one Uri per item, so three picked images
     * give a three-element array. A single pick arrives as dataString and is wrapped in a
     * one-element array. With neither, or with no intent, the callback is cleared with null.
     * requestCode is not used here.
     */
    private fun onActivityResultAboveL(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (mUploadMessage == null || resultCode != RESULT_OK) {
            return
        }
        if (intent != null) {
            val dataString = intent.dataString
            val clipData = intent.clipData
            if (clipData != null) {
                // Uri.EMPTY only fills the array until the loop overwrites every slot.
                val results  =  Array(clipData.itemCount){ Uri.EMPTY }
                for (i in 0 until clipData.itemCount){
                    results[i] = clipData.getItemAt(i).uri
                }
                mUploadMessage?.onReceiveValue(results)
            } else if (dataString != null) {
                mUploadMessage?.onReceiveValue(arrayOf(Uri.parse(dataString)))
            } else {
                clearUploadMessage()
            }
        } else {
            clearUploadMessage()
        }
    }

    /**
     * The two ShareDialog choices map to WeChat's chat-session scene (friend) and timeline scene
     * (timeline).
     */
    override fun friend() {
        share(SendMessageToWX.Req.WXSceneSession)
    }

    override fun timeline() {
        share(SendMessageToWX.Req.WXSceneTimeline)
    }

    /**
     * Builds a WeChat webpage message from the stored object's url, title and describe, with the
     * launcher icon as thumbnail, and sends it to the given scene. If a key is missing, getString
     * throws JSONException.
     */
    private fun share(type:Int){
        if(mShareObject !=null){
            //初始化WXWebpageObject，填写网页地址
            val webpage = WXWebpageObject()
            webpage.webpageUrl = mShareObject!!.getString("url")
            //用WXWebpageObject初始化一个WXMediaMessage，填写标题、描述
            val msg = WXMediaMessage(webpage)
            msg.title = mShareObject!!.getString("title")
            msg.description = mShareObject!!.getString("describe")
            val bmp = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)
            msg.thumbData = Util.bmpToByteArray(bmp, true)
            //构造一个Req
            val req = SendMessageToWX.Req()
            req.message = msg
            req.scene = type //SendMessageToWX.Req.WXSceneSession 发送给微信好友，SendMessageToWX.Req.WXSceneTimeline 发送到朋友圈
            // A new API object is created on every share from the app id given here; sendReq hands
            // the request to the WeChat app.
            val api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true)
            api.sendReq(req)
        }
    }
    @Throws(KeyStoreException::class, NoSuchAlgorithmException::class)
    private fun checkVersion() {
        val okHttpClient = OkHttpClient()
        val request = Request.Builder()
                .url("https://lawyer.example/App/Common/version")
                .build()
        val call = okHttpClient.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {}
            override fun onResponse(call: Call, response: Response) {
                try {
                    val res = JSONObject(response.body()?.string())
                    if (res.getInt("c") == 1) {
                        val newVer = res.getJSONObject("o").getString("site_android").replace(".", "").toInt()
                        if (newVer > Util.packageCode(mContext)) {
                            XPopup.Builder(mContext).asConfirm("提示", "发现新版本，是否更新？"
                            ) {
                                // On confirm, the installed markets from AppMarketUtil are
                                // filtered and offered in a MarketDialog.
                                val installMarkets = AppMarketUtil.getFilterInstallMarkets(mContext, AppMarketUtil.getInstallAppMarkets(mContext))
                                XPopup.Builder(mContext).asCustom(MarketDialog(mContext, installMarkets)).show()
                            }.show()
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
    }

    /**
     * Answers the pending chooser with null, which tells the page nothing was chosen, then drops
     * the reference so later results do not reach it.
     */
    private fun clearUploadMessage() {
        if (mUploadMessage != null) {
            mUploadMessage?.onReceiveValue(null)
        }
        mUploadMessage = null
    }

    /**
     * Back steps through the WebView history first; only when no history is left does the activity
     * get the default back handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack()
            true
        } else {
            super.onKeyDown(keyCode, event)
        }
    }
}
