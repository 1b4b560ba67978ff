package game.tools;

import game.mythdefense.StringTable;

public class ResponseMessages {
    static public String getResponseMessage(int code) {
    	String[] f = (StringTable.get(159) + StringTable.get(160) + StringTable.get(161) + StringTable.get(162)).split("/");
    	String[] e = (StringTable.get(163) + StringTable.get(164) + StringTable.get(165) + StringTable.get(166) + StringTable.get(167) + StringTable.get(168) + StringTable.get(169) + StringTable.get(170) + StringTable.get(171) + StringTable.get(172)).split("/");
    	if(code <= -1000) {
            int d = (-1000) - code;
            if(d < 0 || d >= e.length) return String.valueOf(code) + StringTable.get(173);
            return e[d];
    	}
    	else {
    		if(code < 0 || code >= f.length) return String.valueOf(code) + StringTable.get(174);
    		return f[code];
    	}
    }
}
