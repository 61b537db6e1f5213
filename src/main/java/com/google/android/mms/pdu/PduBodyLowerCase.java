package com.google.android.mms.pdu;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Keeps the parts of a PDU body indexed by their fields in lower case,
 * so that they can be looked up without regard to case.
 */
public class PduBodyLowerCase {
    /**
     * Holds every added part in order, even those whose keys were replaced in the maps.
     */
    private Vector<PduPart> mParts = null;
    private Vector<PduPart> mPartsLowerCase = null;
    private Map<String, PduPart> mPartMapByContentIdLowerCase = null;
    private Map<String, PduPart> mPartMapByContentLocationLowerCase = null;
    private Map<String, PduPart> mPartMapByNameLowerCase = null;
    private Map<String, PduPart> mPartMapByFileNameLowerCase = null;

    /**
     * Constructor. create empty parts
     */
    public PduBodyLowerCase() {
        mParts = new Vector<PduPart>();
        mPartsLowerCase = new Vector<PduPart>();
        mPartMapByContentIdLowerCase = new HashMap<String, PduPart>();
        mPartMapByContentLocationLowerCase = new HashMap<String, PduPart>();
        mPartMapByNameLowerCase = new HashMap<String, PduPart>();
        mPartMapByFileNameLowerCase = new HashMap<String, PduPart>();
    }

    /**
     * Add part to body and value should be with lower case 
     * @param part the part
     */
    public boolean addPartToLowerCase(PduPart part) {
        if (part == null) {
            throw new NullPointerException();
        }
        // Maps are filled before the part is added to the list, and the null check comes first, so
        // a null part changes nothing.
        putPartToMapsLowerCase(part);
        // Vector.add always returns true.
        return mParts.add(part);
    }

    private void putPartToMapsLowerCase(PduPart part) {
        // Save the information of this part.
        byte[] contentId = part.getContentId();
        if (null != contentId) {
            // Keys are decoded with the platform default charset and lower-cased with the default
            // locale, so lookups only match when the caller lower-cases the same way. A later part
            // with the same key replaces the earlier one in the map.
            mPartMapByContentIdLowerCase.put(new String(contentId).toLowerCase(),
                                             part);
        }

        byte[] contentLocation = part.getContentLocation();
        if (null != contentLocation) {
            String clc = new String(contentLocation);
            mPartMapByContentLocationLowerCase.put( clc.toLowerCase(), part);
        }

        byte[] name = part.getName();
        if (null != name) {
            String clc = new String(name);
            mPartMapByNameLowerCase.put( clc.toLowerCase(), part);
        }

        byte[] fileName = part.getFilename();
        if (null != fileName) {
            String clc = new String(fileName);
            mPartMapByFileNameLowerCase.put(clc.toLowerCase(), part);
        }
    }

    /**
     * get part by content id, key should be at lower case
     * @param cid content id at lower case
     * @return part which matched the give content id
     */
    public PduPart getPartByContentIdLowerCase(String cid) {
        // The key is not lower-cased here, so a mixed-case id never matches; returns null when no
        // part has it.
        return mPartMapByContentIdLowerCase.get(cid);
    }

    /**
     * get part by content location, key should be at lower case 
     * @param contentLocation content location at lower case
     */
    public PduPart getPartByContentLocationLowerCase(String contentLocation) {
        return mPartMapByContentLocationLowerCase.get(contentLocation);
    }

    /**
     * get part by name, key should be at lower case 
     * @param name name at lower case 
     */
    public PduPart getPartByNameLowerCase(String name) {
        return mPartMapByNameLowerCase.get(name);
    }

    /**
     * get part by file name, key should be at lower case 
     * @param filename file name at lower case 
     */
    public PduPart getPartByFileNameLowerCase(String filename) {
        return mPartMapByFileNameLowerCase.get(filename);
    }
}
