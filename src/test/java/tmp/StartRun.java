package tmp;

import org.junit.Test;

public class StartRun {
    @Test
    public void run() {
        System.out.println("STARTRUN RAN");
    }
}
