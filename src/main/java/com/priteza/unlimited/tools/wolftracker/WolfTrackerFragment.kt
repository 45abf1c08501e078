/*
 * Tracks a "wolf" that starts on a day picked from a calendar, keeps its start time in the
 * "EveryWaver" preferences under "wolf_date", and shows the elapsed weeks and days with a random
 * tip. When the view is created, a stored value above zero puts the screen in its active state,
 * and zero shows the calendar for picking a start day. The button either saves the picked day
 * (saveWolf) or, after a confirm dialog, clears it (resetWolf). getWeekDifference must run before
 * the length label or the tip is built, because it sets the currentWeek and dayRemainder fields
 * that both read.
 */
package com.priteza.unlimited.tools.wolftracker

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.Button
import android.widget.CalendarView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.priteza.unlimited.BaseFragment
import com.priteza.unlimited.R
import com.priteza.unlimited.main.App
import com.priteza.unlimited.main.MainActivity
import java.util.Calendar
import java.util.Random
import org.joda.time.DateTime
import org.joda.time.Days
import org.joda.time.Weeks
import pl.bclogic.pulsator4droid.library.PulsatorLayout

class WolfTrackerFragment : BaseFragment() {

    /**
     * Epoch millis of the day picked on the calendar. onCreateView sets it to now, the date-change
     * listener replaces it, and saveWolf stores it.
     */
    var selectedDate : Long = 0
    /**
     * Value loaded from "wolf_date". Zero means no wolf is running, and getWeekDifference measures
     * from this instant.
     */
    var wolfStartDate: Long = 0

    /**
     * Both fades get a 200 ms duration and fillAfter in onCreate, so each view keeps the final
     * alpha after the animation ends.
     */
    protected var fadeIn: AlphaAnimation = AlphaAnimation(0.0f, 1.0f)
    protected var fadeOut: AlphaAnimation = AlphaAnimation(1.0f, 0.0f)

    lateinit var tvWolfLength: TextView
    lateinit var tvWhenDidYouStartWolfing: TextView
    lateinit var cvSessionDate: CalendarView
    lateinit var btnStartWolf: Button
    lateinit var tvWolfingTip: TextView
    lateinit var tvWolfingFor: TextView
    lateinit var pulsator: PulsatorLayout

    /**
     * Decides what a button click does: show the end dialog when true, save a new wolf when false.
     */
    var wolfIsActive = false

    /**
     * Written only by getWeekDifference and read by generateMessageText and the label code, so
     * they stay stale until it runs.
     */
    var currentWeek: Int = 0
    var dayRemainder: Int = 0

    /**
     * Tips used while currentWeek is below 3, which includes 0 and negative values.
     */
    var step1Hints = arrayOf(
        "When you're in this phase of your wolf, a medium and soft brush is your best friend. Take it easy on the hard brush if you're just now coming off of a scalp",
        "The first two weeks of your wolf is a great time to use a good pomade in order to lay your hair down.",
        "If you just got a low cut, make sure to brush more than normal. This is the time to lock in your new pattern.",
        "Make sure that you're being accurate with your brushing during these first couple of weeks!",
        "If this is your first time wolfing, you might want to get in the habit of ragging up before bed"
    )

    /**
     * Tips used for weeks 3 through 5.
     */
    var step2Hints = arrayOf(
        "You are currently in phase 2 of wolfing. This is the stage where you have a decent amount of hair to brush around. Treat it good!",
        "Make sure that during this stage of your wolf that you're keeping your hair laid down as much as possible",
        "Looking good. Now let's keep getting that pattern defined. Keep working that medium or soft brush",
        "This stage of your wolf is a good time to get in the habit of doing a wash and style once per week. Try it out!",
        "If your edge is starting to get a little crusty, it's completely fine to get a little freshen up. But PLEASE don't cut your hair yet."
    )

    /**
     * Tips used for weeks 6 through 12.
     */
    var step3Hints = arrayOf(
        "You're almost to the finish line. Just remember to keep brushing!",
        "You're about to be spinnin! At this point the hard brush should be your main weapon.",
        "If you really want to get your hair trained well, wash and style twice a week at this point",
        "Did you know that combing your waves can be just as effective as brushing at this stage?",
        "If you're a coarse hair waver, prepare to chop down soon. You might be starting to over curl."
    )

    /**
     * Tips used once currentWeek is above 12.
     */
    var step4Hints = arrayOf(
        "No matter how heavy the wolf is, one thing remains the same...Just remember to keep brushing!",
        "You're about to be spinnin! At this point the hard brush and comb combo should be your main weapon.",
        "If you really want to get your hair trained well, wash and style twice a week at this point",
        "Did you know that combing your waves can be just as effective as brushing at this stage?",
        "Hopefully you're not over doing it! Consider getting a hair cut soon bro!",
        "At this point in your wolf, you may want to consider double compressing your hair.",
        "Can't stop, won't stop? It's all on you at this point, bro",
        "On average, it's pretty wise to grow your hair for 4 to 6 weeks at a time. Your wolf might be coming to an end.",
        "Double compression, thicker products, and of course a plastic bag are your best friend right now. - @example_user",
        "You're wolfing HEAVY right now. I don't even know what to tell you fam..."
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        lifecycleActivity?.title = "Wolf Tracker"

        fadeIn.duration = 200
        fadeIn.fillAfter = true
        fadeOut.duration = 200
        fadeOut.fillAfter = true
    }

    /**
     * Picks one random tip from the array whose week range holds currentWeek. The four ranges
     * cover every Int with no overlap, so exactly one branch assigns. For example, currentWeek 7
     * picks from step3Hints.
     */
    private fun generateMessageText() : String{

        var resultText = ""

        // A new Random on each call, so two calls in a row can return different tips.
        val rand = Random()

        if(3 > currentWeek){
            resultText = step1Hints[rand.nextInt(step1Hints.size)]
        }

        if(3 <= currentWeek && 5 >= currentWeek){
            resultText = step2Hints[rand.nextInt(step2Hints.size)]
        }

        if(6 <= currentWeek && 12 >= currentWeek){
            resultText = step3Hints[rand.nextInt(step3Hints.size)]
        }

        if(12 < currentWeek){
            resultText = step4Hints[rand.nextInt(step4Hints.size)]
        }

        return resultText
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflated without attaching to container, and cast because the layout's root is a
        // RelativeLayout.
        val root = inflater.inflate(R.layout.fragment_wolf_tracker, container, false) as RelativeLayout

        tvWolfLength = root.findViewById(R.id.tvWolfLength)
        tvWolfingTip = root.findViewById(R.id.txtWolfingTip)
        tvWolfingFor = root.findViewById(R.id.tvWolfingFor)
        tvWhenDidYouStartWolfing = root.findViewById(R.id.tvWhenDidYouStartWolfing)
        pulsator = root.findViewById(R.id.pulsator)

        btnStartWolf = root.findViewById(R.id.btnStartWolf)
        btnStartWolf.setOnClickListener{
            if (wolfIsActive) {
                showEndWolfDialog()
            } else {
                saveWolf()
                App.playWolfSound(requireContext())
            }
        }

        // Defaults to now, so saving without touching the calendar starts the wolf at the current
        // moment.
        selectedDate = Calendar.getInstance().timeInMillis
        cvSessionDate = root.findViewById(R.id.cvWolfStart)
        // The listener's month is zero-based like Calendar's, so it goes straight into set. Only
        // year, month and day change, so the time of day stays the current time.
        cvSessionDate.setOnDateChangeListener { _, year, month, dayOfMonth ->
            val newCal: Calendar = Calendar.getInstance()
            newCal.set(year, month, dayOfMonth)
            selectedDate = newCal.timeInMillis
        }

        // The same preferences file that saveWolf and resetWolf write.
        val sharedPref = context?.getSharedPreferences("EveryWaver", Context.MODE_PRIVATE)

        val defaultValue = 0L
        // A null context throws here. A missing key reads as 0, which counts as inactive.
        wolfStartDate = sharedPref?.getLong("wolf_date", defaultValue) ?: throw NullPointerException()

        if (wolfStartDate > 0) { //If wolf is active
            wolfIsActive = true
            //enable pulsator
            pulsator.start()
            //show week difference
            tvWolfLength.text = getWeekDifference().toString() + " Weeks"

            generateMessageText()

            // Uses the singular only for exactly 1; a negative count gets an empty unit.
            val wString = if (currentWeek == 1) {
                "Week"
            } else if (currentWeek > 1 || currentWeek == 0) {
                "Weeks"
            } else{
                ""
            }
            val dString = if (dayRemainder == 1) {
                "Day"
            } else if (dayRemainder > 1 || dayRemainder == 0) {
                "Days"
            }else{
                ""
            }

            when {
                // Worked cases: a start 10 days ago gives 1 week and remainder 3, so "1 Week, 3
                // Days". 14 days gives "2 Weeks", and 4 days gives "4 Days". A start day in the
                // future makes the day count negative, and Kotlin's % keeps that sign, so it falls
                // to else with an empty unit.
                currentWeek <= 0 && dayRemainder >= 0 -> {
                    tvWolfLength.text = dayRemainder.toString() + " " + dString
                }
                currentWeek > 0 && dayRemainder == 0 -> {
                    tvWolfLength.text = currentWeek.toString() + " " + wString
                }
                currentWeek > 0 && dayRemainder > 0 -> {
                    tvWolfLength.text = currentWeek.toString() + " " + wString + ", " + dayRemainder.toString() + " " + dString
                }
                else -> {
                    tvWolfLength.text = dayRemainder.toString() + " " + dString
                }
            }
            //hide selection
            tvWhenDidYouStartWolfing.visibility = View.GONE
            // GONE frees the calendar's layout space once a wolf is running.
            cvSessionDate.visibility = View.GONE
            //give end wolf button
            btnStartWolf.text = "END WOLF"
            // The negative drawable marks the button as the end action.
            btnStartWolf.background = ContextCompat.getDrawable(requireContext(), R.drawable.round_button_negative)
            //show wolf stage tooltip/message
            tvWolfingTip.text = generateMessageText()

        }else{
            wolfIsActive = false
            pulsator.stop()
            tvWolfLength.text = "Wolf Tracker is inactive"
            // INVISIBLE keeps these views' space in the layout so it doesn't shift when they fade
            // in later.
            tvWolfingFor.visibility = View.INVISIBLE
            tvWolfingTip.visibility = View.INVISIBLE
            tvWhenDidYouStartWolfing.visibility = View.VISIBLE
            cvSessionDate.visibility = View.VISIBLE
        }

        return root
    }

    private fun showEndWolfDialog() {
        // requireActivity throws if the fragment is no longer attached when the button is tapped.
        val builder = AlertDialog.Builder(requireActivity())
        builder.setMessage("Are you sure you want to end this wolf?")
            .setCancelable(false)
            .setPositiveButton("Yes",
                DialogInterface.OnClickListener { _, _ ->
                    resetWolf()
                })
            .setNegativeButton("No",
                DialogInterface.OnClickListener { dialog, _ -> //  Action for 'NO' Button
                    dialog.dismiss()
                })

        //Creating dialog box
        val alert = builder.create()
        alert.show()
    }

    private fun resetWolf() {

        // Awards 10 points per whole week, read from the wolfStartDate field before the stored
        // value is cleared. For example, 3 weeks adds 30.
        MainActivity.sessionPoints += (10 * getWeekDifference())

        val sharedPref = requireContext().getSharedPreferences("EveryWaver", Context.MODE_PRIVATE)
        val editor = sharedPref.edit()

        tvWolfLength.text = "Wolf Tracker is inactive"
        pulsator.stop()

        //Reset when user chooses to END the wolf

        editor.putLong("wolf_date", 0)
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply()

        wolfIsActive = false

        tvWolfingTip.startAnimation(fadeOut)
        tvWolfingFor.startAnimation(fadeOut)
        tvWolfingTip.visibility = View.GONE
        tvWolfingFor.visibility = View.INVISIBLE
        tvWhenDidYouStartWolfing.visibility = View.VISIBLE
        tvWhenDidYouStartWolfing.visibility = View.VISIBLE
        cvSessionDate.visibility = View.VISIBLE
        tvWhenDidYouStartWolfing.startAnimation(fadeIn)
        cvSessionDate.startAnimation(fadeIn)

        btnStartWolf.text = "START WOLF"
        // Restores the normal drawable that saveWolf and onCreateView swapped out.
        btnStartWolf.background = ContextCompat.getDrawable(requireContext(), R.drawable.round_button)
    }

    private fun saveWolf() {

        val sharedPref: SharedPreferences = requireContext().getSharedPreferences("EveryWaver", Context.MODE_PRIVATE)
        val editor = sharedPref.edit()
        // Stores the picked day as the wolf's start.
        editor.putLong("wolf_date", selectedDate)
        editor.apply()

        val defaultValue = 0L
        // Reads back the value just put; apply has already updated the in-memory map, so this
        // equals selectedDate.
        wolfStartDate = sharedPref.getLong("wolf_date", defaultValue)
        wolfIsActive = true

        btnStartWolf.text = "END WOLF"
        // The week count shown here is replaced below, but the call fills currentWeek and
        // dayRemainder for the labels and the tip.
        tvWolfLength.text = getWeekDifference().toString() + " Weeks"

        tvWhenDidYouStartWolfing.startAnimation(fadeOut)
        cvSessionDate.startAnimation(fadeOut)

        tvWhenDidYouStartWolfing.visibility = View.INVISIBLE
        cvSessionDate.visibility = View.INVISIBLE

        tvWolfingTip.startAnimation(fadeIn)
        tvWolfingFor.startAnimation(fadeIn)

        tvWolfingTip.visibility = View.VISIBLE
        tvWolfingFor.visibility = View.VISIBLE
        pulsator.start()
        btnStartWolf.background = ContextCompat.getDrawable(requireContext(), R.drawable.round_button_negative)

        // Same pluralization rules as in onCreateView, since both paths build the same length
        // label.
        val wString = if (currentWeek == 1) {
            "Week"
        } else if (currentWeek > 1 || currentWeek == 0) {
            "Weeks"
        } else{
            ""
        }
        val dString = if (dayRemainder == 1) {
            "Day"
        } else if (dayRemainder > 1 || dayRemainder == 0) {
            "Days"
        }else{
            ""
        }

        when {
            currentWeek <= 0 && dayRemainder >= 0 -> {
                tvWolfLength.text = dayRemainder.toString() + " " + dString
            }
            currentWeek > 0 && dayRemainder == 0 -> {
                tvWolfLength.text = currentWeek.toString() + " " + wString
            }
            currentWeek > 0 && dayRemainder > 0 -> {
                tvWolfLength.text = currentWeek.toString() + " " + wString + ", " + dayRemainder.toString() + " " + dString
            }
            else -> {
                tvWolfLength.text = dayRemainder.toString() + " " + dString
            }
        }

        // Built after getWeekDifference has run, so the tip matches the current week range.
        tvWolfingTip.text = generateMessageText()
    }

    /**
     * Uses Joda-Time to count whole weeks and whole days from wolfStartDate to now, truncating
     * partial periods. For example, 20 days gives weeks 2 and dayRemainder 20 % 7 = 6. Returns
     * only the week count but also stores both values in the fields.
     */
    private fun getWeekDifference(): Int {
        val startDate = DateTime(wolfStartDate)
        val today = DateTime(System.currentTimeMillis())
        val weeks = Weeks.weeksBetween(startDate, today).weeks
        val days = Days.daysBetween(startDate, today).days
        currentWeek = weeks
        dayRemainder = days % 7
        return weeks
    }
}
