/*
 * Parses GSA and GSV sentences for the P300 receiver. GSA sentences are tagged with a
 * constellation derived from their order number and gathered in a P300GsaList. GSV satellites are
 * collected per talker in P300GsvList objects. When a talker starts a new cycle, the valid lists
 * of all talkers are first snapshotted into gsv by prepareGsvArray, and only then is that talker's
 * list replaced.
 */
package pl.com.norveno.android.libs.parsers;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.com.norveno.android.libs.gps.nmea.GSA;
import pl.com.norveno.android.libs.gps.nmea.GSV;
import pl.com.norveno.android.libs.gps.nmea.NmeaParser;
import pl.com.norveno.android.libs.gps.nmea.TalkerIdentificator;

public class P300NmeaParser extends NmeaParser {

	private Map<TalkerIdentificator, P300GsvList> tempGsvList;
	/**
	 * Description of the talker whose list was most recently restarted.
	 */
	private String lastGsvType;

	public P300NmeaParser(int sentenceCount) {
		super(sentenceCount);
		tempGsvList = new HashMap<TalkerIdentificator, P300GsvList>();
		lastGsvType = null;
	}

	private static final String TAG = "P300NmeaParser";
	private static final boolean debugMode = false;

	@Override
	protected void parseGsa(TextUtils.SimpleStringSplitter splitter,
			TalkerIdentificator talkerId) {
		GSA gsa;
		Integer sentenceOrder;
		long updateTime = new Date().getTime();
		char mode;
		char fixType;
		int[] fixedPRNs = new int[12];
		double pdop;
		double hdop;
		double vdop;

		mode = getValueString(splitter.next()).charAt(0);
		fixType = getValueString(splitter.next()).charAt(0);
		for (int i = 0; i < 12; i++) {
			fixedPRNs[i] = Integer.valueOf(getValueString(splitter.next()));
		}
		pdop = Double.valueOf(getValueString(splitter.next()));
		hdop = Double.valueOf(getValueString(splitter.next()));
		vdop = Double.valueOf(getValueString(splitter.next()));
		if (splitter.hasNext()) {
			sentenceOrder = getValueInt(splitter.next());
		} else {
			sentenceOrder = null;
		}
		
		if (tempGsa == null) {
			tempGsa = new P300GsaList();
		}
		
		try {
			gsa = new GSA(getCurrentTime(), mode, fixType, fixedPRNs,
					pdop, hdop, vdop, sentenceOrder,
					getConstellationFromSentenceOrder(sentenceOrder),
					updateTime);
			
		} catch (Exception e) {
			return;
		}

		switch (sentenceOrder) {
		case 0:
			return;
		default:
			break;
		}

		tempGsa.addGsa(gsa, this.getCurrentTime());
	}

	/**
	 * Order numbers 1 and 2 keep their value, 3 maps to 4 and 4 maps to 3; any other value,
	 * including null, throws, which parseGsa uses to reject the sentence.
	 */
	protected Integer getConstellationFromSentenceOrder(Integer sentenceOrder) {
		switch (sentenceOrder) {
		case 1:
			return 1;
		case 2:
			return 2;
		case 3:
			return 4;
		case 4:
			return 3;
		default:
			throw new IllegalStateException();
		}
	}

	@Override
	protected void parseGsv(TextUtils.SimpleStringSplitter splitter,
			TalkerIdentificator talkerId) {
		int numberOfSentences = 0;
		int numberOfCurrentSentence = 0;
		int numberOfSatellites = 0;

		numberOfSentences = getValueInt(splitter.next());
		numberOfCurrentSentence = getValueInt(splitter.next());

		int prn = 0;
		double elevation = 0;
		double azimuth = 0;
		double snr = 0;

		boolean initGsvArray = false;
		// The talker's list is restarted when the talker is first seen, or when sentence 1 arrives
		// from a talker other than the one last restarted, or after the list already holds sentences.
		if (tempGsvList.containsKey(talkerId)) {
			if (numberOfCurrentSentence == 1) {
				if (lastGsvType == null || !lastGsvType.equalsIgnoreCase(talkerId.description)
						|| tempGsvList.get(talkerId).getNumberOfLastSentence() >= 1) {
					initGsvArray = true;
				}
			}
		} else {
			initGsvArray = true;			
		}
		
		// The snapshot is taken before the new empty list is put, so it still includes this
		// talker's previous cycle.
		if (initGsvArray) {
			synchronized (this) {
				gsv = prepareGsvArray();
			}

			lastGsvType = talkerId.description;
			tempGsvList.put(talkerId, new P300GsvList(numberOfSentences));
		}

		// Repeated or out-of-order sentences are ignored: once sentence 2 is stored, a repeated
		// sentence 2 returns here.
		if (numberOfCurrentSentence <= tempGsvList.get(talkerId)
				.getNumberOfLastSentence()) {
			return;
		}
		numberOfSatellites = Integer.valueOf(getValueString(splitter.next()));
		if (numberOfSatellites <= 0)
			return;

		GSV nextGsv;
		while (splitter.hasNext()) {
			String nextString = splitter.next();

			// A field holding the '*' checksum delimiter is skipped rather than parsed as a PRN.
			if (nextString.contains("*"))
				continue;

			nextString = getValueString(nextString);
			// A PRN of 0 marks an empty slot, and its elevation, azimuth and SNR fields are
			// consumed unread.
			if (nextString.equals("0")) {
				for (int i = 0; i < 3; i++)
					splitter.next();
				continue;
			}

			prn = Integer.valueOf(nextString);

			// A PRN with no following fields ends parsing of this sentence.
			if (splitter.hasNext()) {
				elevation = Double.valueOf(getValueString(splitter.next()));
				azimuth = Double.valueOf(getValueString(splitter.next()));
			} else {
				break;
			}

			try {
				snr = Double.valueOf(getValueString(splitter.next()));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

			nextGsv = new GSV(getCurrentTime(), numberOfSatellites,
					new GSV.GSVSingleSatDetails(talkerId.constellation,
							prn, elevation, azimuth, snr), talkerId.constellation,
					numberOfCurrentSentence, numberOfSentences);

			tempGsvList.get(talkerId).addGsv(nextGsv, numberOfCurrentSentence,
					this.getCurrentTime());
		}
	}

	@Override
	protected GSV[] prepareGsvArray() {
		List<GSV> output = new ArrayList<GSV>();
		for (TalkerIdentificator type : tempGsvList.keySet()) {
			if (tempGsvList.get(type).isValid(super.nmeaTimeout * 3)) {
				output.addAll(tempGsvList.get(type).getGsvList());
			}
		}
		
		if (output.isEmpty()) {
			return new GSV[0];
		}

		return output.toArray(new GSV[0]);
	}
}
