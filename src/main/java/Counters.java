/**
 * Holds five public counters that callers read and write directly; the command buffer argument is
 * accepted but never stored.
 */
final class Counters {

	// 클래스 생성자.
	private Counters(CommandBuffer commandbuffer, byte dummy) {
	}	
	Counters(CommandBuffer commandbuffer) {
		this(commandbuffer, (byte)0);
	}
	
	
	// 클래스 맴버 변수.
    public int first;
    public int second;
    public int third;
    public int fourth;
    public int fifth;	
}
