package kz.lanlerix.aContacts.vc;

/**
 * A contact component of the grid: it sizes itself and hands back the model it shows.
 */
public interface ContactComp
{
	/**
	 * Sets the component's height in the grid.
	 */
	public void setCompHeight();

	public void setCompWidth();

	/**
	 * Returns the model the component shows.
	 */
	public ContactVCModel getCVCmodel();
}
