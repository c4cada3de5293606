/*
 * Parses GSA sentences for the LT800 receiver with the same steps as its parent. It reads the
 * mode, the fix type, twelve PRN fields, PDOP, HDOP and VDOP, then an optional sentence order, and
 * stores each accepted sentence in the shared P300GsaList.
 */
package pl.com.norveno.android.libs.parsers;

import android.text.TextUtils;

import java.util.Date;

import pl.com.norveno.android.libs.gps.nmea.GSA;
import pl.com.norveno.android.libs.gps.nmea.TalkerIdentificator;

public class LT800NmeaParser extends P300NmeaParser {

	public LT800NmeaParser(int sentenceCount) {
		super(sentenceCount);
	}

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

		// Created on the first GSA, so later calls append to the same collection.
		if (tempGsa == null) {
			tempGsa = new P300GsaList();
		}
		
		// A missing order, or one outside 1 to 4, makes getConstellationFromSentenceOrder throw
		// inside this block, so such a sentence is dropped without being stored.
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
}
