/**
 * One hit region of a command buffer: its rectangle and the code that a hit returns; the command
 * buffer argument is accepted but never stored.
 */
final class Counters {

	// 클래스 생성자.
	Counters(CommandBuffer commandbuffer) {
	}
	
	
	// 클래스 맴버 변수.
    public int x;
    public int y;
    public int width;
    public int height;
    public int code;	
}
