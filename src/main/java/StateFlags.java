/**
 * Input state of four directions, fire and a fire counter; copyFrom copies all six fields.
 */
public class StateFlags
{
	public void copyFrom(StateFlags other)
	{
		left = other.left;
		right = other.right;
		up = other.up;
		down = other.down;
		fire = other.fire;
		fireCount = other.fireCount;
	}

	public boolean left;
	public boolean right;
	public boolean up;
	public boolean down;
	public boolean fire;
	public int fireCount;
}
