/*
 * Runs a DNS leak test from a single screen and draws its result. A tap on the progress button
 * starts a coroutine that resolves eleven hostnames built from a random leak_id, then downloads a
 * JSON report for that id into test_response. showResponse turns that string into a note, an error
 * box, or rows of IP, ASN, flag and country grouped as ip, dns and conclusion. The companion holds
 * the activity on screen and the running job, so a result that arrives after a rotation reaches
 * the new activity, while the saved instance state carries test_response and leak_id across the
 * restart. onCreate must run first, because it sets top_padding and the lateinit views that every
 * print method uses.
 */
package ws.bash.dnsleak

import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.Log
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import br.com.simplepass.loadingbutton.customViews.CircularProgressButton
import java.io.IOException
import java.net.InetAddress
import java.net.MalformedURLException
import java.net.Socket
import java.net.URL
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    companion object {
        // The activity on screen and the test in progress, so a test that outlives a rotation
        // shows its result in the new activity.
        var shown_activity: MainActivity? = null
        var running_test: Job? = null
    }

    /**
     * Raw body of the last test. It is empty before any test, a JSON array on success, or a JSON
     * object with an error key, and showResponse picks what to draw from that shape.
     */
    var test_response: String = ""

    /**
     * The id goes into each probed hostname, the report request and the detail link in the
     * conclusion, so all three must use the same value.
     */
    var leak_id = 0

    // # Layout items
    var top_padding: Int=0

    lateinit var btn_run_test: CircularProgressButton
    /**
     * Every Print method adds its views here; PrintNote and showResponse clear it before drawing.
     */
    lateinit var response_layout: LinearLayout

    /**
     * Opens and closes a TCP connection to port 443 of the host's resolved address, so the point
     * is the name lookup, not the traffic. An unknown host or a refused connection is an
     * IOException, which is only logged, so one failed probe does not stop the others.
     */
    fun Ping(url: URL)
    {
        try {
            val socket=Socket(InetAddress.getByName(url.host).hostAddress,443)
            InetAddress.getByName(url.host).hostAddress
            socket.close()
        }
        catch (e: IOException)
        {
            e.printStackTrace()
        }
    }

    /**
     * This is blocking network work, called only inside withContext(Dispatchers.Default) from the
     * click handler. It writes this instance's test_response and leak_id, which the handler then
     * copies to whichever activity is on screen.
     */
    suspend fun RunDnsLeakTest(){
        test_response=""

        // Generation of an int value from 1000000 to 9999999
        leak_id=Random.nextInt(9000000)+1000000

        // The range 0..10 is inclusive, so eleven names are looked up, from 0.<leak_id> to
        // 10.<leak_id> under the test domain, and each is unique to this run.
        for(i in 0..10)
        {
            try
            {
                Ping(URL("https://"+i+"."+leak_id+".leaktest.example"))
            }
            catch (error: MalformedURLException)
            {
                error.printStackTrace()
            }
        }

        try
        {
            // The lookups above must finish first, because the report is fetched by the same
            // leak_id.
            test_response=URL("https://leaktest.example/dnsleak/test/"+leak_id+"?json").readText()
        }
        catch (error: IOException)
        {
            error.printStackTrace()
            if(error.message?.length != 0)
            {
                // Double quotes in the message become apostrophes so that the hand-built JSON
                // string still parses in showResponse.
                test_response="{\"error\": \""+error.message?.replace("\"","'")+". Please try again.\"}"
            }
        }

        // This covers an empty response body as well as a failure that left no error text, so
        // showResponse always gets something to draw.
        if(test_response.length==0) {
            test_response="{\"error\": \"An error occurred during the testing. Please try again.\"}"
        }
    }

    /**
     * Measures the pixel bounds of text with a Paint that copies the view's typeface and size, so
     * the result matches how that view would draw it.
     */
    fun CalcBounds(text_view: TextView, text: String):Rect
    {
        val bounds = Rect()
        val text_paint=Paint()

        text_paint.typeface=text_view.typeface
        text_paint.textSize=text_view.textSize

        text_paint.getTextBounds(text,0, text.length,bounds)

        return bounds
    }

    fun MaxTextResponse(ja: JSONArray, field: String): String
    {
        var max_text=""

        for (i in 0..(ja.length()-1))
        {
            val jo=ja.getJSONObject(i)

            if(jo.getString("type")=="ip" || jo.getString("type")=="dns")
            {
                if(jo.getString(field).length > max_text.length)
                {
                    max_text= jo.getString(field)
                }
            }
        }

        return max_text
    }

    /**
     * Replaces everything in response_layout with one note, so it also wipes any earlier result.
     */
    fun PrintNote(note_id: Int)
    {
        response_layout.removeAllViews()

        val layout=layoutInflater.inflate(R.layout.response_note,null,false) as LinearLayout
        val item=layout.findViewById(R.id.response_note_text) as TextView

        item.text= resources.getString(note_id)

        response_layout.addView(layout)
    }

    /**
     * Appends without clearing, so callers clear response_layout first. It throws JSONException if
     * jo has no error key.
     */
    fun PrintError(jo: JSONObject)
    {
        val layout=layoutInflater.inflate(R.layout.response_error,null,false) as LinearLayout
        val item=layout.findViewById(R.id.response_error_text) as TextView

        item.text= jo.getString("error")

        response_layout.addView(layout)
    }

    /**
     * Adds a header holding note, then one view for each entry whose type equals type. Conclusion
     * entries become an HTML line with a link, and the other types become rows whose ip and
     * country columns are sized to the longest value in the whole array, so the rows line up.
     */
    fun PrintResponse(ja: JSONArray, note: String, type: String)
    {
        var asn_hide=false
        var country_hide=false
        val layout=layoutInflater.inflate(R.layout.response_info,null,false) as LinearLayout
        val item=layout.findViewById(R.id.response_info_text) as TextView

        item.text=note

        // The conclusion header loses its bottom padding and margin so that the conclusion line
        // sits directly under it.
        if(type==("conclusion")){
            val margin=item.layoutParams as ViewGroup.MarginLayoutParams

            item.setPadding(item.paddingLeft, item.paddingTop, item.paddingRight, 0)
            margin.setMargins(margin.leftMargin, margin.topMargin, margin.rightMargin, 0)

            item.layoutParams=margin
        }

        // The ip header has its background and vertical padding removed.
        if(type==("ip"))
        {
            item.setBackgroundResource(0)
            item.setPadding(item.paddingLeft, 0, item.paddingRight, 0)
        }

        response_layout.addView(layout)

        var ip_bounds: Rect? = null
        var country_bounds: Rect? = null

        // Bounds and visibility are calculated on the first matching entry only
        var bounds_calculated=false

        for (i in 0..(ja.length()-1))
        {
            val jo=ja.getJSONObject(i)

            if(!jo.getString("type").equals(type))
            { continue }

            if(type==("conclusion"))
            {
                val response_conclusion_layout=layoutInflater.inflate(R.layout.response_info,null,false) as LinearLayout
                val response_conclusion_item=response_conclusion_layout.findViewById(R.id.response_info_text) as TextView

                // The conclusion text is taken from the entry's ip field with its dots removed,
                // followed by a link to the detailed report for this leak_id.
                var conclusion_text= jo.getString("ip").replace(".","")+" (<a href=\"https://leaktest.example/dnsleak/test/"+leak_id+"\">"+ resources.getString(R.string.detailed_info)+"</a>)."

                // TODO: deprecated, should be updated
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N)
                { response_conclusion_item.text= Html.fromHtml(conclusion_text, Html.FROM_HTML_MODE_COMPACT) }
                else
                { response_conclusion_item.text= Html.fromHtml(conclusion_text) }

                response_conclusion_item.typeface = Typeface.DEFAULT
                response_conclusion_item.setBackgroundResource(0)
                // LinkMovementMethod makes the anchor in the HTML text respond to taps.
                response_conclusion_item.movementMethod = LinkMovementMethod.getInstance()

                val response_conclusion_margin=response_conclusion_item.layoutParams as ViewGroup.MarginLayoutParams
                response_conclusion_margin.setMargins(response_conclusion_margin.leftMargin,0,response_conclusion_margin.rightMargin,response_conclusion_margin.bottomMargin)

                response_conclusion_item.layoutParams=response_conclusion_margin
                // After the top margin is removed, a padding of 20 keeps the conclusion line a
                // little apart from its header.
                response_conclusion_item.setPadding(response_conclusion_item.paddingLeft, 20, response_conclusion_item.paddingRight, response_conclusion_item.paddingBottom)

                response_layout.addView(response_conclusion_layout)

                continue
            }

            val response_row_layout=layoutInflater.inflate(R.layout.response,null,false) as LinearLayout

            val ip=response_row_layout.findViewById(R.id.response_ip) as TextView
            val asn=response_row_layout.findViewById(R.id.response_asn) as TextView
            val flag=response_row_layout.findViewById(R.id.response_flag) as ImageView
            val country=response_row_layout.findViewById(R.id.response_country) as TextView

            ip.text= jo.getString("ip")
            country.text= jo.getString("country_name")
            asn.text= jo.getString("asn")

            // The flag is looked up by name as the lowercase country code followed by flags in
            // mipmap. getIdentifier returns 0 when there is no such image, and then the flag is
            // hidden.
            val res_id=resources.getIdentifier("mipmap/"+ jo.getString("country").toLowerCase()+"flags",null,packageName)

            if (res_id > 0) {
                flag.setImageResource(res_id)
            } else {
                flag.visibility=View.GONE
            }

            // The measurement runs on the first matching entry only, and every later row reuses
            // it, so all rows get the same widths.
            if(!bounds_calculated){
                // add padding to ip block fields

                //Calc bounds for max length IP and Country fields
                country_bounds=CalcBounds(country,MaxTextResponse(ja,"country_name"))
                ip_bounds=CalcBounds(ip,MaxTextResponse(ja,"ip"))
            }

            // The ten extra pixels keep the longest ip from touching the next column.
            ip.width= ip_bounds!!.width()+10

            val ip_bounds_height=ip_bounds.height()

            // Density is truncated to an integer first. For example, at density 2.75 with a text
            // height of 40 the cap is 2 × 33 = 66 pixels.
            flag.maxHeight=resources.displayMetrics.density.toInt()*(ip_bounds_height-7)

            val margin=flag.layoutParams as ViewGroup.MarginLayoutParams
            // The first two terms cancel, so the top margin is half of top_padding; for example,
            // 32 gives 16.
            margin.setMargins(top_padding-10,(ip_bounds.height()-ip_bounds_height+top_padding)/2,top_padding,margin.bottomMargin)

            flag.layoutParams=margin

            val margin_response_country=country.layoutParams as ViewGroup.MarginLayoutParams
            margin_response_country.setMargins(margin_response_country.leftMargin,margin_response_country.topMargin,top_padding-10,margin_response_country.bottomMargin)

            country.layoutParams=margin_response_country

            country.width= country_bounds!!.width()+10

            response_layout.addView(response_row_layout)

            if(!bounds_calculated){

                // For example, on a 1080-pixel screen with an ip width of 300, a country width of
                // 350 and a text height of 40, resp_width is 350 and resp_view_width is 700. The
                // ASN column is then hidden, since 350 is under 400, while the country stays,
                // since 700 is not.
                val resp_width=resources.displayMetrics.widthPixels-ip_bounds.width()-country_bounds.width()-ip_bounds_height*2
                val resp_view_width=resources.displayMetrics.widthPixels-ip_bounds.width()-ip_bounds_height*2

                asn_hide=resp_width<  400
                country_hide=resp_view_width<  400
            }

            if(asn_hide)
            { asn.visibility=View.GONE }

            if(country_hide)
            { country.visibility=View.GONE }

            // Later entries keep the hide decisions and bounds taken from the first one.
            bounds_calculated=true
        }
    }

    /**
     * Saving both values lets a recreated activity redraw the same result, including the detail
     * link that needs leak_id.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("test_response", test_response)
        outState.putInt("leak_id", leak_id)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        test_response=savedInstanceState.getString("test_response").toString()
        leak_id=savedInstanceState.getInt("leak_id")

        // This runs after onCreate, so it replaces the initial run note with the restored result.
        showResponse()

        // A test started before the rotation is still running: show it as the tap did.
        if(running_test?.isActive == true) {
            // PrintNote clears what showResponse just drew and shows the running note; the
            // coroutine later draws the result on this activity through shown_activity.
            PrintNote(R.string.dns_leak_test_running_note)
            btn_run_test.startAnimation()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A test that ends later must not keep a destroyed activity or touch its views.
        if(shown_activity == this) { shown_activity = null }
    }

    // Prints the run note, an error or the test response.
    fun showResponse(){
        response_layout.removeAllViews()

        if(test_response.length==0){
            PrintNote(R.string.dns_leak_test_run_note)
            return
        }

        // A body holding an error key is treated as an error object before any attempt to parse it
        // as an array.
        if(test_response.indexOf("\"error\"")>=0){
            // Error occurred
            try {
                PrintError(JSONObject(test_response))
            }
            catch (e: JSONException)
            {
                e.printStackTrace()
                PrintError(JSONObject().put("error", "An error occurred during the testing. Please try again."))
            }

            return
        }

        try{
            val ja = JSONArray(test_response)

            // The order of these calls fixes the order on screen: your IP first, then the
            // resolvers, then the conclusion.
            PrintResponse(ja, "Your IP:","ip")
            PrintResponse(ja, "Detected DNS:","dns")
            PrintResponse(ja, "Conclusion:","conclusion")
        }
        catch (e: JSONException)
        {
            e.printStackTrace()
            // A body that is not the expected array shows the generic error, not a partial result.
            response_layout.removeAllViews()
            PrintError(JSONObject().put("error", "An error occurred during the testing. Please try again."))
        }
    }

    //     Android main function
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // # Rebuild top toolbar
        val top_toolbar: Toolbar? = findViewById<Toolbar>(R.id.top_toolbar)

        setSupportActionBar(top_toolbar)

        top_toolbar?.setTitleTextAppearance(applicationContext,R.style.TitleTextStyle)

        top_toolbar?.overflowIcon?.colorFilter=PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)

        var top_title: TextView?=null

        // A layout without the toolbar stops creation here, since the code below needs it.
        val toolbar_child_count=top_toolbar?.childCount
            ?:throw NullPointerException()

        // If the toolbar has several TextView children, the last one found is kept as the title.
        for (i in 0..toolbar_child_count-1)
        {
            if(top_toolbar.getChildAt(i) is TextView){
                top_title=top_toolbar.getChildAt(i)as TextView
            }
        }

        if (top_title != null) {
            val outValue = TypedValue()
            applicationContext.theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true)
            top_title.setBackgroundResource(outValue.resourceId)

            top_title.setPadding(top_title.paddingLeft,5,top_title.paddingRight,top_title.paddingBottom)
            top_title.isClickable=true
            top_title.setOnClickListener {
                Log.d("STATE","click on title")
            }

            top_title.id=R.id.top_title
        }

        // The toolbar's start inset becomes the common padding for the note, the button and the
        // response area, so they line up with the title.
        top_padding=top_toolbar.contentInsetStart

        // # Build main layout
        val top_layout = findViewById<LinearLayout>(R.id.top_layout)

        val dns_leak_test_note = findViewById<TextView>(R.id.dns_leak_test_note)
        btn_run_test=findViewById<CircularProgressButton>(R.id.dns_leak_test_run)
        response_layout=findViewById<LinearLayout>(R.id.response_layout)

        dns_leak_test_note.setPadding(top_padding, top_padding, top_padding, top_padding)

        response_layout.setPadding(top_padding,response_layout.paddingTop,top_padding,top_padding)

        var response_layout_margin =response_layout.layoutParams as ViewGroup.MarginLayoutParams
        response_layout_margin.setMargins(response_layout_margin.leftMargin,top_padding+10,response_layout_margin.rightMargin,response_layout_margin.bottomMargin)

        response_layout.layoutParams=response_layout_margin

        var btn_run_test_margin=btn_run_test.layoutParams as ViewGroup.MarginLayoutParams
        btn_run_test_margin.setMargins(top_padding,0,top_padding,0)

        btn_run_test.layoutParams=btn_run_test_margin

        // A fresh screen shows the run note; a restored one replaces it in onRestoreInstanceState.
        PrintNote(R.string.dns_leak_test_run_note)

        shown_activity = this

        btn_run_test.setOnClickListener {
            PrintNote(R.string.dns_leak_test_running_note)

            btn_run_test.startAnimation()
            // Only the outer job is stored, so onRestoreInstanceState can tell that a test is
            // still running. RunDnsLeakTest works on the activity that received the tap, which may
            // no longer be on screen when it ends.
            running_test = GlobalScope.launch() {
                // New test enabled

                // Creating async job that runs the test on the default dispatcher
                val job = GlobalScope.async {
                    withContext(Dispatchers.Default) {
                        RunDnsLeakTest()
                    }
                }

                // Getting result from async
                job.await()

                // Revert the progress button and show the result on the main UI thread
                GlobalScope.launch(Dispatchers.Main)
                {
                    // A rotation may have replaced this activity while the test ran; the one on
                    // screen takes the result.
                    val activity = shown_activity ?: return@launch
                    // The values are copied from the activity that ran the test to the one now
                    // shown, which is the same object unless a rotation happened.
                    activity.test_response = test_response
                    activity.leak_id = leak_id

                    //Revert progress when completed
                    activity.btn_run_test.revertAnimation {
                        // The button label is set again after the animation returns the button to
                        // its normal state.
                        activity.btn_run_test.setText(activity.resources.getString(R.string.dns_leak_test_run))
                    }

                    activity.showResponse()
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.top_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        try {
            // The RuntimeException catch also covers the case where no app can open the page, so a
            // tap on the menu item cannot end the activity.
            when (item.itemId) {

                R.id.about -> { // user chooses the "About" item
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://leaktest.example/about")))
                }
                R.id.privacy -> { // user chooses the "Privacy" item
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://leaktest.example/privacy")))
                }
            }
        } catch (exception: RuntimeException){
            exception.printStackTrace()
        }

        return super.onOptionsItemSelected(item)
    }
}
