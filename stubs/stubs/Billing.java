// Stand-in for the channel's payment service (billing, not rebuilt): it takes no payment; each one asked for is answered unpaid, and only a test's own call may set it otherwise.
package stubs;

import java.util.ArrayList;

import com.SybeNex.downjoy.MainActivity;

/** The payments asked for, in yuan, and the answer given to each. */
public class Billing implements MainActivity.Payment
{
	/** The amounts asked for, in order. */
	public final ArrayList<Integer> asked = new ArrayList<Integer>();
	/** Set by a test's own call only: the payments are then answered as paid. */
	public volatile boolean paid;

	public synchronized String pay(int amount)
	{
		asked.add(amount);
		return paid ? "支付" + amount + "元成功" : "支付" + amount + "元未完成：本服务不收款";
	}
}
