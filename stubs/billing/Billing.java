// Stand-in for the operator's billing service (see the README): it answers unpaid.
package billing;

/**
 * Stand-in for the operator's billing service, which is not here. It answers unpaid; only a
 * test's own call to setPaid changes that.
 */
public final class Billing {

	private static boolean paid;

	/** Asks for the purchase of an item; true once it is paid. */
	public static boolean pay(String item) {
		return paid;
	}

	/** For tests only. */
	public static void setPaid(boolean isPaid) {
		paid = isPaid;
	}
}
