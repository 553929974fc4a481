/**
 * Records which ServiceClass a client address was pinned to, with an absolute expiry time in
 * milliseconds and a hit count that starts at 1. The minutes constructor derives the expiry from
 * the clock, so 5 minutes gives now plus 300000 ms. expireSticky sets the expiry to now so the
 * entry lapses, and toString reports the remaining time in whole seconds.
 */
class Sticky
{
	private ServiceClass sc;
	private String address;
	private long expireTime;
	private int istickyhits;

	public Sticky( ServiceClass sc, String address, long expireTime )
	{
		this.sc = sc;
		this.address = address;
		this.expireTime = expireTime;
		this.istickyhits = 1;
	}

	public Sticky( ServiceClass sc, String address, int minutes )
	{
		this.sc = sc;
		this.address = address;
		this.expireTime = System.currentTimeMillis() + (60000*minutes);
		this.istickyhits = 1;
	}

	public String getAddress()
	{
		return address;
	}

	public long getExpireTime()
	{
		return expireTime;
	}

	public ServiceClass getServiceClass()
	{
		return sc;
	}

	public boolean checkExpire()
	{
		if( System.currentTimeMillis() > expireTime )
			return true;
		return false;
	}

	public void incStickyHits()
	{
		istickyhits++;
	}
	
	
	/**
	 * Expires this sticky entry immediately.
	 */	
	public void expireSticky()
	{
		expireTime = System.currentTimeMillis();
	}
	

	public String toString()
	{
		long current = System.currentTimeMillis();

		return new String( "Sticky: "+sc.getName()+" / "+address+" / Hits: "+istickyhits+" / TTL:"+((expireTime-current)/1000)+"s");
	}

}
