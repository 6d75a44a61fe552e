/*
 * Converts between date strings and Date values: ISO-8601 timestamps with a numeric offset,
 * day-month-year and month-day-year input, and display text such as long dates, short dates and
 * clock times. Methods build a new SimpleDateFormat on each call, so no formatter state is shared
 * between calls or threads. Parse failures are handled per method: some log through Logger and
 * return null, false, an empty string or the current time, while others declare ParseException or
 * Exception and pass it to the caller. Only formatTimestamp and parseTimestamp read AppState, and
 * startClock is the one method that schedules repeating work on the main looper.
 */
package app.util

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.TextView

import io.id123.professionalid.R

import com.dorbedex.dorbedex.AppState

import logging.Logger

import java.io.PrintWriter
import java.io.StringWriter
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The class has no instance fields, so any instance behaves like any other; startClock creates a
 * fresh one on each tick.
 */
class DateUtils {
	/**
	 * The three private formatters differ only in pattern; each renders in the device's default
	 * zone and locale and returns "xx" if formatting throws.
	 */
	@SuppressLint("SimpleDateFormat")
	private fun formatFullDate(timeMillis: Long): String {
		return try {
			val sdf = SimpleDateFormat("EEEE, MMMM dd, yyyy")
			sdf.format(Date(timeMillis))
		} catch (e: Exception) {
			"xx"
		}
	}

	@SuppressLint("SimpleDateFormat")
	private fun formatLongDate(timeMillis: Long): String {
		return try {
			val sdf = SimpleDateFormat("MMMM dd, yyyy")
			sdf.format(Date(timeMillis))
		} catch (e: Exception) {
			"xx"
		}
	}

	@SuppressLint("SimpleDateFormat")
	private fun formatShortDate(timeMillis: Long): String {
		return try {
			val sdf = SimpleDateFormat("MMM d, yyyy")
			sdf.format(Date(timeMillis))
		} catch (e: Exception) {
			"xx"
		}
	}

	fun getTimeZoneId(): String {
		// Reads the JVM default zone, which the formatters here also use whenever no zone is set
		// on them.
		return TimeZone.getDefault().id
	}

	@SuppressLint("SimpleDateFormat")
	fun isIsoBefore(isoDate: String?, otherIsoDate: String?): Boolean {
		// The Z field accepts a numeric offset such as -0500, so both strings are compared as
		// instants whatever the device zone. Unparsable input is logged and gives false, the same
		// answer as for equal or later instants.
		val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
		var isBefore = false
		try {
			val dateA = sdf.parse(isoDate)
			val dateB = sdf.parse(otherIsoDate)
			if (dateA.before(dateB)) {
				isBefore = true
			} else {
				// Equality is evaluated but does not change the result
				sdf.parse(isoDate.toString()) == sdf.parse(otherIsoDate.toString())
			}
		} catch (e: ParseException) {
			Logger.logException(e)
		}
		return isBefore
	}

	/**
	 * A value that is not a String becomes null through as?, which makes isAfter return false.
	 */
	fun isDateAfter(isoDate: Any?, otherIsoDate: String?): Boolean = isAfter(isoDate as? String, otherIsoDate)

	fun getCurrentDate(): String = nowIso()

	fun isAfter(isoDate: String?, otherIsoDate: String?): Boolean {
		// Null or empty on either side returns false before any parsing, and text that parseIso
		// cannot read also gives false, so false means either not after or unreadable.
		if (isoDate.isNullOrEmpty() || otherIsoDate.isNullOrEmpty()) return false
		val dateA = parseIso(isoDate)
		val dateB = parseIso(otherIsoDate)
		return if (dateA != null && dateB != null) dateA.after(dateB) else false
	}

	fun isParsable(dateString: String?, pattern: String?): Boolean {
		// The string counts as parsable only if it survives reformatDate's parse-and-format round
		// trip and then parses again; any exception along the way is logged and gives false.
		val dateFormatSource = SimpleDateFormat(pattern,Locale.getDefault())
		val date: Date? = try {
			dateFormatSource.parse(reformatDate(dateString, pattern))
		} catch (e: Exception) {
			Logger.logException(e)
			null
		}
		return date != null
	}

	// Other names the card form uses: a date checked and parsed as the date row's input holds it
	// (parseShortDate) or in the field's own pattern, and written in that pattern.
	fun isValidDate(dateString: String?, pattern: String?): Boolean = parseShortDate(dateString) != null || isParsable(dateString, pattern)
	/**
	 * Tries the "MMM d, yyyy" form first and falls back to the given pattern; the fallback throws
	 * ParseException on failure instead of returning null.
	 */
	@SuppressLint("SimpleDateFormat")
	fun parse(dateString: String?, pattern: String?): Date? = parseShortDate(dateString) ?: SimpleDateFormat(pattern).parse(dateString.toString())
	@SuppressLint("SimpleDateFormat")
	fun format(date: Date?, pattern: String?): String = SimpleDateFormat(pattern).format(date)
	fun isDateTime(value: String?): Boolean = isIsoDate(value)

	@SuppressLint("SimpleDateFormat")
	fun isSameDay(firstDate: String?, secondDate: String?): Boolean {
		return try {
			// Only the leading yyyy-MM-dd text is read, because parse(String) ignores trailing
			// characters, so two ISO timestamps on the same calendar day compare equal whatever
			// their times. Any failure is logged and returns false.
			val dateFormatSource = SimpleDateFormat("yyyy-MM-dd")
			val comparableDate1 = dateFormatSource.parse(firstDate.toString())
			val comparableDate2 = dateFormatSource.parse(secondDate.toString())
			comparableDate1 == comparableDate2
		} catch (e: Exception) {
			Logger.logException(e)
			false
		}
	}

	fun isIsoDate(isoDate: String?): Boolean {
		// Locale.US keeps digit parsing independent of the device locale. A null input becomes the
		// text "null", which fails to parse and so returns false.
		val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ",Locale.US)
		var testDate: Date? = null
		try {
			testDate = sdf.parse(isoDate.toString())
		} catch (e: Exception) {
			Logger.logException(e)
		}
		return testDate != null
	}

	@SuppressLint("SimpleDateFormat")
	@Throws(ParseException::class)
	fun formatIsoFullDate(isoDate: String?): String {
		// Parse failures propagate to the caller as ParseException here, unlike the logging
		// helpers further down.
		val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
		val date = sdf.parse(isoDate)
		val timeMillis = date.time
		return formatFullDate(timeMillis)
	}

	@SuppressLint("SimpleDateFormat")
	@Throws(ParseException::class)
	fun formatIsoLongDate(isoDate: String?): String {
		val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
		val date = sdf.parse(isoDate.toString())
		val timeMillis = date.time
		return formatLongDate(timeMillis)
	}

	@SuppressLint("SimpleDateFormat")
	@Throws(ParseException::class)
	fun formatIsoShortDate(isoDate: String?): String {
		// This pattern has no Z, so the trailing offset is ignored and the wall-clock fields are
		// read in the device zone rather than as an instant.
		val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
		val date = sdf.parse(isoDate)
		val timeMillis = date.time
		return formatShortDate(timeMillis)
	}

	@SuppressLint("SimpleDateFormat")
	@Throws(ParseException::class)
	fun formatIsoTime(isoDate: String?): String {
		if (isoDate == null) return ""
		// Null returns an empty string; otherwise the parsed instant is shown in 12-hour form with
		// an AM/PM marker for the device zone.
		val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault())
		var theTime = ""
		val date = sdf.parse(isoDate)
		if (date != null) {
			theTime = SimpleDateFormat("hh:mm a", Locale.getDefault()).format(date.time)
		}
		return theTime
	}

	@Throws(ParseException::class)
	fun formatIsoTimeWithGmt(isoDate: String?): String {
		if (isoDate == null) return ""
		val sdf = SimpleDateFormat("HH:mm")
		val sdf2 = SimpleDateFormat("hh:mm a ")
		// Characters 11 to 15 are read as the HH:mm text, so the input must keep the fixed
		// yyyy-MM-ddTHH:mm:ss layout. In an English locale "14:05" becomes "02:05 PM " and then
		// "2:05 PM " once the leading zero is dropped, trailing space included.
		val date: Date? = sdf.parse("" + isoDate[11] + isoDate[12] + isoDate[13] + isoDate[14] + isoDate[15])
		var time: String = date?.let { sdf2.format(it) }.toString()
		if (time.startsWith("0")) {
			time = time.substring(1)
		}
		// Character 19 is the offset sign and character 20 the tens digit of the hours, dropped
		// when it is '0'. When character 23 is '0', only the sign and hour digits follow GMT, so
		// an offset of +0000 yields "GMT+0"; otherwise characters 22 to 24 are appended as well.
		if (
			""+isoDate[23]+isoDate[23]=="00"
		) {

			return (
					time +
					"GMT" +
					isoDate[19] + (
						if(""+isoDate[20]!="0")isoDate[20]else ""
					) +
					isoDate[21]
				).toString()

		}
		
		return (
					time +
					"GMT" +
					isoDate[19] + (
						if(""+isoDate[20]!="0")isoDate[20]else ""
					) +
					isoDate[21] +
					isoDate[22] +
					isoDate[23] +
					isoDate[24]
				).toString()

	}

	@Throws(ParseException::class)
	fun formatIsoTimeWithGmtParen(mIsoDate: String): String {
		val sdf = SimpleDateFormat("HH:mm")
		val sdf2 = SimpleDateFormat("hh:mm a ")
		val date: Date = sdf.parse(
			("" + mIsoDate[11] + mIsoDate[12] + mIsoDate[13] + mIsoDate[14] + mIsoDate[15]).toString()
		)
		var time: String = sdf2.format(date)
		if (time.startsWith("0")) {
			time = time.substring(1)
		}
		// The same offset rules as formatIsoTimeWithGmt apply, but the GMT part is wrapped in
		// parentheses after the time, giving for example "2:05 PM (GMT+0)".
		val out = if (
			""+mIsoDate[23]+mIsoDate[23]=="00"
		) {
			(
					"GMT" +
					mIsoDate[19] +
						(if(""+mIsoDate[20]!="0")mIsoDate[20]else ""
							) +
					mIsoDate[21]
				).toString()

		} else {
			(
					"GMT" +
					mIsoDate[19] + (
						if(""+mIsoDate[20]!="0")mIsoDate[20] else ""
					) +
					mIsoDate[21] +
					mIsoDate[22] +
					mIsoDate[23] +
					mIsoDate[24]
				).toString()

		}
		return (
				"$time($out)"
			).toString()

	}

	@SuppressLint("SimpleDateFormat")
	@Throws(ParseException::class)
	fun convertMddyyyyToMonth(dateString: String?): String {
		// Dash-separated month-day-year input becomes the abbreviated month, a two-digit day, a
		// comma and the year, with no space after the comma.
		val sourcedf = SimpleDateFormat("MM-dd-yyyy")
		val destination: Date = sourcedf.parse(dateString.toString())
		return SimpleDateFormat("MMM dd,yyyy").format(destination)
	}

	@SuppressLint("SimpleDateFormat")
	fun toIsoFromDmy(dateString: String?): String {
		return try {
			// The parsed day starts at local midnight, so the output carries 00:00:00 and the
			// device's offset. Any failure is logged and returns an empty string.
			val dateFormatSource = SimpleDateFormat("dd-MM-yyyy")
			val destination = dateFormatSource.parse(dateString.toString())
			val isoDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(destination)
			try {
				println(isoDate)
				isoDate
			} catch (e: Exception) {
				Logger.logException(e)
				isoDate
			}
		} catch (e: Exception) {
			Logger.logException(e)
			""
		}
	}

	@SuppressLint("SimpleDateFormat")
	fun toIsoUtc(dateString: String?, pattern: String?): String {
		return try {
			// Parses with the caller's pattern and appends +0000 as literal text; this formatter
			// has no zone set, so the fields are written in the device zone.
			val dateFormatSource = SimpleDateFormat(pattern)
			val destination = dateFormatSource.parse(dateString.toString())
			val isoDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss+0000", Locale.ENGLISH).format(destination)
			try {
				println(isoDate)
				isoDate
			} catch (e: Exception) {
				Logger.logException(e)
				isoDate
			}
		} catch (e: Exception) {
			Logger.logException(e)
			""
		}
	}


	@SuppressLint("SimpleDateFormat")
	fun toIsoFromMdy(dateString: String?): String {
		return try {
			// This works like toIsoFromDmy except that the input order is month-day-year.
			val dateFormatSource = SimpleDateFormat("MM-dd-yyyy")
			val destination = dateFormatSource.parse(dateString.toString())
			val isoDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(destination)
			try {
				println(isoDate)
				isoDate
			} catch (e: Exception) {
				Logger.logException(e)
				isoDate
			}
		} catch (e: Exception) {
			Logger.logException(e)
			""
		}
	}

	@SuppressLint("SimpleDateFormat")
	fun reformatDate(dateString: String?, pattern: String?): String {
		// Parsing and formatting with the same pattern normalises field widths: with pattern "MM",
		// input "3" comes back as "03".
		val dateFormatSource = SimpleDateFormat(pattern)
		var date: Date? = null
		try {
			date = dateFormatSource.parse(dateString.toString())
		} catch (e: ParseException) {
			Logger.logException(e)
		}
		return SimpleDateFormat(pattern).format(date)
	}

	@Throws(Exception::class)
	fun formatTimestamp(
		timestamp: String?,
		pattern: String?
	): String {
		var pattern = pattern
		// Null, empty or the literal text "null" all fall back to the long month pattern.
		if (pattern == null || pattern.isEmpty() || pattern == "null") {
			pattern = "MMMM dd, yyyy"
		}
		// This check runs before AppState is read, so bad input fails with
		// IllegalArgumentException even when AppState has no instance.
		if (timestamp == null || timestamp.isEmpty()) {
			throw IllegalArgumentException("Timestamp cannot be null or empty")
		}
		val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
		
		// The !! throws NullPointerException if AppState has no instance.
		val appDefaults = AppState.getInstance()!!
		

		if (appDefaults.isLoaded) {
			// Once AppState is loaded, the parser's zone is taken from Calendar's default zone;
			// the Z offset in the input still fixes the instant.
			sdf.timeZone = Calendar.getInstance().timeZone
			
		}

		val date = sdf.parse(timestamp)
		val timeMillis = date.time
		return SimpleDateFormat(pattern).format(Date(timeMillis))
	}

	@Throws(Exception::class)
	fun parseTimestamp(
		timestamp: String?,
		pattern: String?
	): Date {
		var pattern = pattern
		if (pattern == null || pattern.isEmpty() || pattern == "null") {
			pattern = "MMMM d, yyyy"
		}

		val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
		val appDefaults = AppState.getInstance()!!
		if (appDefaults.isLoaded) {

			sdf.timeZone = Calendar.getInstance().timeZone
		}
		// Unlike formatTimestamp, no null or empty check comes first, so such input fails inside
		// parse and the exception reaches the caller.
		val date = sdf.parse(timestamp)
		val timeMillis = date.time
		return SimpleDateFormat(pattern).run {
			  Date(timeMillis)
		}

	}

	@Throws(Exception::class)
	fun formatUtcTimestamp(
		timestamp: String?,
		pattern: String?
	): String {
		var pattern = pattern
		if (pattern == null || pattern.isEmpty() || pattern == "null") {
			pattern = "MMMM dd, yyyy"
		}
		val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
		val date = sdf.parse(timestamp)
		val timeMillis = date.time
		return SimpleDateFormat(pattern).run {
			// Output is rendered in UTC, so an input of 23:30-0500 is 04:30 UTC and shows the next
			// day's date.
			timeZone = TimeZone.getTimeZone("UTC")
			format(Date(timeMillis))
		}
	}

	@SuppressLint("SimpleDateFormat")
	fun parseIsoUtc(dateString: String?): Date {
		// Never returns null. If parsing fails, the current time comes back. Input must end in
		// exactly "+0000". That suffix is matched as text, and the fields are read in UTC.
		var testDate = Date()
		try {
			val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss+0000", Locale.ENGLISH)
			sdf.timeZone = TimeZone.getTimeZone("UTC")
			testDate = sdf.parse(dateString)
		} catch (e: Exception) {
			Logger.logException(e)
		}
		return testDate
	}

	@SuppressLint("SimpleDateFormat")
	fun parseIso(dateString: String?): Date? {
		// This returns null rather than throwing, and isAfter relies on that to answer false.
		val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
		var testDate: Date? = null
		try {
			testDate = sdf.parse(dateString.toString())
		} catch (e: Exception) {
			Logger.logException(e)
		}
		return testDate
	}

	@SuppressLint("SimpleDateFormat")
	fun nowIso(): String {
		val now = Calendar.getInstance()
		// Writes local time with the device's numeric offset; Locale.ENGLISH keeps the digits
		// ASCII in any device locale.
		return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH).format(now.time)
	}

	@SuppressLint("SimpleDateFormat")
	fun offsetIso(offsetSeconds: String?): String {
		val now = Calendar.getInstance()
		val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH)
		// The value is in seconds but is added as whole minutes: "90" adds 1 minute and "-90"
		// subtracts 1, since Int division truncates toward zero. Non-numeric text throws
		// NumberFormatException.
		now.add(Calendar.MINUTE, offsetSeconds.toString().toInt() / 60)
		return sdf.format(now.time)
	}

	@SuppressLint("SimpleDateFormat")
	fun utcNowIso(): String {
		val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss+0000", Locale("en"))
		// Setting UTC makes the literal +0000 suffix match the written fields, and parseIsoUtc
		// reads this form back.
		sdf.timeZone = TimeZone.getTimeZone("UTC")
		return sdf.format(Date())
	}

	@Throws(Exception::class)
	fun formatRelativeDay(isoDate: String?, context: Context): String {
		// The today string is returned only when both the year and the day of the year match the
		// current date; yesterday, tomorrow and every other day get formatIsoShortDate's form. As
		// there, the offset is ignored and the fields are read in the device zone.
		val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
		val date = sdf.parse(isoDate)
		println(date)
		val now = Date()
		val calendar = Calendar.getInstance()
		calendar.time = now
		val dateCalendar = Calendar.getInstance()
		dateCalendar.time = date
		val year = dateCalendar.get(Calendar.YEAR)
		val todayYear = calendar.get(Calendar.YEAR)
		val day = dateCalendar.get(Calendar.DAY_OF_YEAR)
		val today = calendar.get(Calendar.DAY_OF_YEAR)
		var dateString: String
		if (year == todayYear) {
			val result = day - today
			dateString = if (result == 0) {
				context.getString(R.string.today)
			} else {
				formatIsoShortDate(isoDate)
			}
		} else {
			dateString = formatIsoShortDate(isoDate)
		}
		return dateString

	}

	fun currentDate(): String {
		return try {
			// Gives the device-local calendar date in yyyy-MM-dd, the form that isSameDay and
			// formatDateWithPattern parse.
			val fmt = SimpleDateFormat("yyyy-MM-dd",Locale.getDefault())
			fmt.format(Date())
		} catch (e: Exception) {
			val errors = StringWriter()
			val errMsg = PrintWriter(errors).toString()
			Logger.log(errMsg)
			errors.toString()
		}
	}

	fun currentShortDate(): String {
		return try {
			val fmt = SimpleDateFormat("MMM d, yyyy",Locale.getDefault())
			fmt.format(Date())
		} catch (e: Exception) {
			val errors = StringWriter()
			val errMsg = PrintWriter(errors).toString()
			Logger.log(errMsg)
			errors.toString()
		}
	}

	fun currentIsoTimestamp(): String {
		return try {
			val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ",Locale.getDefault())
			fmt.format(Date())
		} catch (e: Exception) {
			val errors = StringWriter()
			val errMsg = PrintWriter(errors).toString()
			Logger.log(errMsg)
			errors.toString()
		}
	}

	@SuppressLint("SimpleDateFormat")
	fun currentTime(): String {
		val now = Calendar.getInstance()
		// Gives 24-hour wall time in the device zone; startClock writes this to its view every
		// second.
		return SimpleDateFormat("HH:mm:ss").format(now.time)
	}

	/**
	 * Only an Activity starts the clock. Each tick reposts itself every 1000 ms on the main
	 * looper until the activity is finishing or destroyed, and this method keeps no handle to stop it.
	 */
	fun startClock(context: Context, textView: TextView) {
		if (context !is Activity) {
			return
		}
		val handler = Handler(Looper.getMainLooper())
		@SuppressLint("SetTextI18n")
		val runnable: Runnable = object : Runnable {
			override fun run() {
				if (context.isFinishing || context.isDestroyed) return
				textView.text = DateUtils().currentTime()
				handler.postDelayed(this, 1000)
			}
		}
		handler.post(runnable)
	}


	@SuppressLint("SimpleDateFormat")
	fun parseShortDate(dateString: String?): Date? = try {
		val sdf = SimpleDateFormat("MMM d, yyyy")
		sdf.parse(dateString.toString())
	} catch (e: Exception) {
		null
	}

	@SuppressLint("SimpleDateFormat")
	fun formatEpochMillis(timeStamp:String):String {
		// The exact text "0" short-circuits to "--", and non-numeric text also ends as "--"
		// through the catch.
		if(timeStamp.equals("0"))return "--"
		return try {
			val formatter = SimpleDateFormat(
				"dd MMM yyyy hh:mm a"
				,
				Locale.getDefault())


			formatter.format(Date(timeStamp.toLong()))
		}catch (E:Exception){
			 "--"
		}
	}

	companion object {
		@JvmStatic
		fun isValidDate(date: String): Boolean {
			// With lenient parsing off, out-of-range fields are rejected: day 32 or month 13 fails
			// instead of rolling over into a later month or year.
			val sdf = SimpleDateFormat("dd-MM-yyyy")
			sdf.isLenient = false
			return try {
				sdf.parse(date)
				true
			} catch (e: ParseException) {
				false
			}
		}

		@JvmStatic
		fun dateFieldOrder(locale: Locale): Array<String> {
			return try {
				// A fixed instant is rendered in the locale's short style in UTC, and "19" is
				// removed from the text. The indexes of "7", "1" and "20" then stand for the
				// positions of d, m and y and are compared to pick one of six key orders.
				val date = 1642306481.toLong()
				val formattedDate = SimpleDateFormat.getDateInstance(
					SimpleDateFormat.SHORT,
					locale
				)
					.apply { timeZone = TimeZone.getTimeZone("UTC") }
					.format(Date(date))
					.replace("19", "")
				val d =
					formattedDate.lowercase(Locale.ROOT).indexOf("7")
				val m =
					formattedDate.lowercase(Locale.ROOT).indexOf("1")
				val y =
					formattedDate.lowercase(Locale.ROOT).indexOf("20")
				// Each branch tests one strict ordering of d, m and y and returns the array listed
				// for it. When none holds, as when two indexes are equal or both are -1, the
				// result is MONTH, DAY, YEAR, the same as on any exception.
				if (d < m && m < y) {
					return arrayOf(yearKey, monthKey, dayKey)
				}
				if (d < y && y < m) {
					return arrayOf(yearKey, dayKey, monthKey)
				}
				if (y < m && m < d) {
					return arrayOf(dayKey, monthKey, yearKey)
				}
				if (y < d && d < m) {
					return arrayOf(dayKey, yearKey, monthKey)
				}
				if (m < y && y < d) {
					return arrayOf(monthKey, dayKey, yearKey)
				}
				if (m < d && d < y) {
					return arrayOf(monthKey, yearKey, dayKey)
				}
				arrayOf(monthKey, dayKey, yearKey)
			} catch (e: Exception) {
				return arrayOf(monthKey, dayKey, yearKey)
			}
		}


		/**
		 * These keys are public mutable fields; dateFieldOrder reads their current values on every
		 * call.
		 */
		@JvmField
		var yearKey = "YEAR"
		@JvmField
		var monthKey = "MONTH"
		@JvmField
		var dayKey = "DAY"
	}

	@SuppressLint("SimpleDateFormat")
	fun formatDateWithPattern(dateString: String?, pattern: String?): String? {
		var pattern = pattern
		// Input is read as yyyy-MM-dd, with any time text after it ignored, and rewritten in the
		// given pattern, which defaults to "MMMM d, yyyy". Failures are logged and return null.
		if (pattern == null || pattern.isEmpty() || pattern == "null") {
			pattern = "MMMM d, yyyy"
		}
		var formattedDate: String? = null
		try {
			val sdf = SimpleDateFormat(pattern)
			val isoFormat = SimpleDateFormat("yyyy-MM-dd")
			val date = isoFormat.parse(dateString.toString())
			val theDate = date?.let { Date(it.time) }
			if (theDate != null) {
				formattedDate = sdf.format(theDate)
			}
		} catch (e: Exception) {
			Logger.logException(e)
		}
		return formattedDate
	}
}
