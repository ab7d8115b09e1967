package fi.dormeza.rcshub.utils;

import android.content.Context;
import android.telephony.PhoneNumberUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import fi.dormeza.rcshub.core.ims.ImsModule;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.utils.logger.Logger;

import java.util.Locale;

/**
 * Phone utility class
 */
public class PhoneUtils {
    /**
     * Use URI "tel:" scheme for telephone numbers
     */
    private static boolean TEL_URI_SUPPORTED = true;

    /**
     * Default country code
     */
    private static String COUNTRY_CODE = "+33";
    
    //
	// ISO region code used to parse numbers; read from the settings
	// on initialize and looked up again when not set.
    //
    private static String ISO_DEF_REGION_CODE = "";

    /**
     * Invalid character
     */
    private static String invalidCharacters[] = {";", ",", "#", "*","N"};

    /**
     * Stays null until initialize runs; every parse and format below goes through it, so
     * initialize must be called first.
     */
    private static PhoneNumberUtil sPhoneNumberUtil = null;
    
    private static Logger logger =
            Logger.getLogger(PhoneUtils.class.getSimpleName());
    
    
    /**
     * Initialize phone utils
     *
     * @param context Context
     */
    public static synchronized void initialize(Context context) {
    	// The settings instance has to exist before the getInstance calls below read from it.
    	RcsSettings.createInstance(context);
        // Set supported resource
        TEL_URI_SUPPORTED = RcsSettings.getInstance().isTelUriFormatUsed();

        // Set country code
        COUNTRY_CODE = RcsSettings.getInstance().getCountryCode();
        
        // Set country code ISO 3166 two letter country code
        // this one is used to reconstruct phone number starting with 0 if
        // this number do not match with the COUNTRY_CODE
        // Example if COUNTRY_CODE = "+33"
        // but the ME phone number of the user is 0612345678
        // The number 0612345678 start with "0" so it is invalid for E164 FRANCE
        // using ISO be able to guess the correct prefix and reconstruct +33612345678
        ISO_DEF_REGION_CODE = RcsSettings.getInstance().getCountryCodeCountryIso();
        if(logger.isActivated()){
        	logger.debug("phone utils: initialize ISO_DEF_REGION_CODE:" + ISO_DEF_REGION_CODE);
        }
        // PhoneNumberUtil Instance
        sPhoneNumberUtil = PhoneNumberUtil.getInstance();
    }
    
    /**
     * Get country code
     *
     * @return Country code
     */
    public static String getCountryCode() {
        return COUNTRY_CODE;
    }

    /**
     * Format a phone number to international format
     *
     * @param number Number or SIP URI
     * @return International number in E.164 format
     */
    public static String formatNumberToInternational(String number) {
        if (number == null){
        	return null;
        }

        // Remove phone separators like ".", "-", "(", ")"
        number = PhoneNumberUtils.stripSeparators(number);
        // Starts as the separator-free input, so every early return and a parse failure give back
        // that string rather than null.
        String internationalNumber = number;
        
        // A missing region code is looked up again from the settings on each call until one is
        // found; without one the number is returned unformatted.
        if(ISO_DEF_REGION_CODE == null){
        	if(logger.isActivated()){
            	logger.debug("formatNumberToInternational ISO_DEF_REGION_CODE  = null  Looking code from database");
            }
        	ISO_DEF_REGION_CODE = RcsSettings.getInstance().getCountryCodeCountryIso();
        	// The database 
        	if(ISO_DEF_REGION_CODE == null){
        		// still null
        		if(logger.isActivated()){
                	logger.debug("formatNumberToInternational ISO_DEF_REGION_CODE still  null return " + internationalNumber);
                }
        		return internationalNumber;
           	}else{
           		if(logger.isActivated()){
                	logger.debug("formatNumberToInternational ISO_DEF_REGION_CODE  found from database: " + ISO_DEF_REGION_CODE);
                }
        	}
       	}
        
        if(ISO_DEF_REGION_CODE.length() == 0){
        	if(logger.isActivated()){
            	logger.debug("formatNumberToInternational ISO_DEF_REGION_CODE  length not set  Looking code from database");
            }
        	ISO_DEF_REGION_CODE = RcsSettings.getInstance().getCountryCodeCountryIso();
        	// the database
           	if(ISO_DEF_REGION_CODE.length() == 0){
           		// still 0
           		if(logger.isActivated()){
                	logger.debug("formatNumberToInternational ISO_DEF_REGION_CODE length still 0 return " + internationalNumber);
                }
           		return internationalNumber;
           	}else{
           		if(logger.isActivated()){
                	logger.debug("formatNumberToInternational ISO_DEF_REGION_CODE  found from database: " + ISO_DEF_REGION_CODE);
                }
        	}
       	}

    	try {
    		Phonenumber.PhoneNumber phoneNumber = sPhoneNumberUtil.parse(
        			number, ISO_DEF_REGION_CODE.toUpperCase(Locale.US));
        	// E.164 is "+" plus the country code and national digits with no separators, e.g.
        	// 0612345678 with region FR gives +33612345678.
        	internationalNumber = sPhoneNumberUtil.format(phoneNumber,
        			PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
        	if(logger.isActivated()){
            	logger.debug("formatNumberToInternational number parse exception! Return: " + internationalNumber + e.getMessage());
            }
        }
        return internationalNumber;
    }

    /**
     * Format a phone number to SIP URI format
     *
     * @param number Number or SIP URI
     * @return SIP URI
     */
    public static String formatNumberToSipUri(String number) {
        if (number == null){
        	return null;
        }
        
        number = number.trim();
        
        // Only the user part is kept: a "tel:" prefix is dropped, and a "sip:" value is cut at
        // "@", so a "sip:" input is expected to contain "@".
        if (number.startsWith("tel:")){
        	number = number.substring(4); 
        }else if (number.startsWith("sip:")){
        	int i = number.indexOf("@");
        	number = number.substring(4, i); 
        }

        // The user part is always passed through international formatting, so it is unformatted
        // only when no region code is known or parsing fails.
        if (TEL_URI_SUPPORTED){
        	return "tel:" + formatNumberToInternational(number);
        }else{
        	// ";user=phone" marks the user part of the SIP URI as a telephone number.
        	return "sip:" + formatNumberToInternational(number) + "@" + ImsModule.IMS_USER_PROFILE.getHomeDomain() + ";user=phone";
        }
    }

	/**
	 * Format a phone number to SIP URI format without the user=phone parameter
	 *
	 * @param number Number or SIP URI
	 * @return SIP URI
	 */
	public static String formatNumberToSipUriNoUserPhone(String number) {
        if (number == null){
        	return null;
        }

        number = number.trim();
        
        if (number.startsWith("tel:")){
        	number = number.substring(4); 
        }else if (number.startsWith("sip:")){
        	int i = number.indexOf("@");
        	number = number.substring(4, i); 
        }
        // Same steps as formatNumberToSipUri, without ";user=phone" on the SIP form.
        if (TEL_URI_SUPPORTED){
        	return "tel:" + formatNumberToInternational(number);
        }else{
        	return "sip:" + formatNumberToInternational(number) + "@" + ImsModule.IMS_USER_PROFILE.getHomeDomain();
        }
    }

	 
    /**
     * Format a phone number to SIP address format
     *
     * @param number Number or SIP URI
     * @return SIP address
     */
    public static String formatNumberToSipAddress(String number) {
        // Only the URI inside any angle brackets is reformatted; a display name in the input is
        // dropped and replaced by the configured one.
        String uri = extractUriFromAddress(number);
        uri = formatNumberToSipUri(uri);
        String displayName = RcsSettings.getInstance().getUserProfileImsDisplayName();
        if ((displayName != null) && (displayName.length() > 0)) {
            return "\"" + displayName + "\" <" + uri + ">";
        } else {
            return uri;
        }
    }

    /**
     * Extract SIP URI from SIP address
     *
     * @param uri SIP address
     * @return SIP URI
     */
    public static String extractUriFromAddress(String uri) {
        if (uri == null){
        	return null;
        }
        int index = uri.indexOf("<");
        if (index != -1) {
            // Takes the text between the first "<" and the next ">", so a "<" needs a later ">".
            uri = uri.substring(index+1, uri.indexOf(">", index));
        }
        return uri;
    }

    /**
     * Extract number from a SIP URI e.g. sip:33600000000@domain.example gives 33600000000
     *
     * @param uri SIP URI
     * @return Number
     */
    public static String extractNumberFromUri(String uri) {
        if (uri == null){
        	return null;
        }

        // Any failure on malformed input, such as a missing ">" or "@", makes the result null
        // instead of throwing.
        try {
            int index = uri.indexOf("<");
            if (index != -1) {
                uri = uri.substring(index+1, uri.indexOf(">", index));
            }

            // Order matters: brackets first, then the scheme, then the cut at invalid characters,
            // e.g. "tel:+33600000000;phone-context=x" gives "+33600000000".
            index = uri.indexOf("tel:");
            if (index != -1) {
                uri = uri.substring(index+4);
            }

            index = uri.indexOf("sip:");
            if (index != -1) {
                int index2 = uri.indexOf("@", index);
                uri = uri.substring(index+4, index2);
            }

            // Everything from the first occurrence of each listed character onward is dropped,
            // including the letter "N".
            int j = invalidCharacters.length;
            for (int i=0; i < j; i++) {
                index = uri.indexOf(invalidCharacters[i]);
                if (index != -1) {
                    uri = uri.substring(0, index);
                }
            }

            return formatNumberToInternational(uri);
            
        } catch (Exception e) {
            return null;
        }
    }
    /**
     * Extract country number from msisdn
     * @param msisdn MSISDN
     * @return Country code, or an empty string if not found
     */
    public static String extractCountryCodeFromMsisdn(String msisdn){
    	String countrycode = "";
    	try {
        	Phonenumber.PhoneNumber pn=
        	  sPhoneNumberUtil.parse(msisdn, ISO_DEF_REGION_CODE == null ? null : ISO_DEF_REGION_CODE.toUpperCase(Locale.US));
        	if(pn != null) {
        		int code = pn.getCountryCode();
        		if(code > 0){
        			countrycode = String.valueOf(code);
        		}
        	}
    	} catch (NumberParseException np) {
    		// no country code
    	}
    	
        return countrycode;
    }
    /**
     * Extract country number ISO    from msisdn
     * @param msisdn MSISDN
     * @return ISO region code, or an empty string if not found
     */
    public static String extractCountryCodeCountryIsoFromMsisdn(String msisdn){
    	String countrycode = "";
    	try {
        	Phonenumber.PhoneNumber pn=
        	  sPhoneNumberUtil.parse(msisdn, ISO_DEF_REGION_CODE == null ? null : ISO_DEF_REGION_CODE.toUpperCase(Locale.US));
        	if(pn != null) {
        		int code = pn.getCountryCode();
        		if(code > 0){
        			// Maps the calling code back to a region, e.g. 33 gives "FR"; for a code
        			// shared by several regions the main one is returned, e.g. 1 gives "US".
        			countrycode = sPhoneNumberUtil.getRegionCodeForCountryCode(pn.getCountryCode());
        		}
        	}
    	} catch (NumberParseException np) {
    		// no country code
    	}
    	
        return countrycode;
    }

    /**
     * Compare two numbers
     *
     * @param contact1 Contact 1
     * @param contact2 Contact 2
     * @return Boolean
     */
    public static boolean compareNumbers(String contact1, String contact2) {
        // Both sides are normalised first so different URI forms of one number compare equal; if
        // either cannot be extracted the result is false.
        String number1 = extractNumberFromUri(contact1);
        String number2 = extractNumberFromUri(contact2);
        if (number1 != null && number2 != null) {
            return PhoneNumberUtils.compare(number1, number2);
        } else {
            return false;
        }
    }

    /**
     * Verifies if the given string is a valid sms address longer than 3 characters
     *
     * @param address SMS address
     * @return Boolean
     */
    public static boolean isWellFormedSmsAddress(String address) {
		// Besides the platform check, addresses of 3 characters or fewer are rejected.
		return PhoneNumberUtils.isWellFormedSmsAddress(address) && (address.length() > 3);
	}
}
