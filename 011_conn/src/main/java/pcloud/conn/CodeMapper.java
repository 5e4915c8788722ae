package pcloud.conn;

public abstract interface CodeMapper
{
	public abstract int mapCode(int code);
}
