package fi.dormeza.rcshub.addressbook;

/**
 * Address book event listener interface
 */
public interface AddressBookEventListener {
	
	/**
	 * Address book has changed 
	 */
	public void handleAddressBookHasChanged();
	
}
