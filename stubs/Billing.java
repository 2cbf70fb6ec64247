/**
 * Stand-in for the operator billing service that charges for the offers. It charges nothing and
 * always answers unpaid.
 */
public class Billing {

	/**
	 * Asks to be paid for an offer of the category; true when the payment went through.
	 */
	public boolean buy(int category) {
		return false;
	}
}
