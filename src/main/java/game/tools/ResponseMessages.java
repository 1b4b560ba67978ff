package game.tools;

import game.mythdefense.StringDecoder;

public class ResponseMessages {
    static public String getResponseMessage(int code) {
    	String[] f = (StringDecoder.decodeString(159) + StringDecoder.decodeString(160) + StringDecoder.decodeString(161) + StringDecoder.decodeString(162)).split("/");
    	String[] e = (StringDecoder.decodeString(163) + StringDecoder.decodeString(164) + StringDecoder.decodeString(165) + StringDecoder.decodeString(166) + StringDecoder.decodeString(167) + StringDecoder.decodeString(168) + StringDecoder.decodeString(169) + StringDecoder.decodeString(170) + StringDecoder.decodeString(171) + StringDecoder.decodeString(172)).split("/");
    	if(code <= -1000) {
            int d = (-1000) - code;
            if(d < 0 || d >= e.length) return String.valueOf(code) + StringDecoder.decodeString(173);
            return e[d];
    	}
    	else {
    		if(code < 0 || code >= f.length) return String.valueOf(code) + StringDecoder.decodeString(174);
    		return f[code];
    	}
    }
}
