/*
 * Starts the program by running the whole recorder check in the dvrtest constructor.
 */
package torbenex;

public class Main {
    
     public static void main(String args[])
    {
      
        new dvrtest();
    }
    
}
