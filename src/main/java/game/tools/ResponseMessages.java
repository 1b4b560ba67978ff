/*
 * Maps a numeric code to text from two slash-separated lists, which are rebuilt from StringDecoder
 * entries on every call. Codes of -1000 and below index the error list by -1000 minus the code, so
 * -1002 picks entry 2. Codes from 0 upward index the response list directly. Codes out of range,
 * including -1 to -999, return the code followed by a suffix entry.
 */
package game.tools;

import game.mythdefense.StringDecoder;

public class ResponseMessages {
    static public String getResponseMessage(int code) {
    	String[] responseTexts = (StringDecoder.decodeString(159) + StringDecoder.decodeString(160) + StringDecoder.decodeString(161) + StringDecoder.decodeString(162)).split("/");
    	String[] errorTexts = (StringDecoder.decodeString(163) + StringDecoder.decodeString(164) + StringDecoder.decodeString(165) + StringDecoder.decodeString(166) + StringDecoder.decodeString(167) + StringDecoder.decodeString(168) + StringDecoder.decodeString(169) + StringDecoder.decodeString(170) + StringDecoder.decodeString(171) + StringDecoder.decodeString(172)).split("/");
    	if(code <= -1000) {
            int errorIndex = (-1000) - code;
            if(errorIndex < 0 || errorIndex >= errorTexts.length) return String.valueOf(code) + StringDecoder.decodeString(173);
            return errorTexts[errorIndex];
    	}
    	else {
    		if(code < 0 || code >= responseTexts.length) return String.valueOf(code) + StringDecoder.decodeString(174);
    		return responseTexts[code];
    	}
    }
}
