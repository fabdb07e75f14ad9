/*
 * Parses relaxed JSON with unquoted names and values and single quotes, prints the price of the
 * item matching the sample {name:pear}, which is 0.75, then prints the whole tree.
 */
import com.lanrebex.JNode;
import com.lanrebex.UserAgent;

/**
 * Parses relaxed JSON, prints a value found by a query and the tree, then makes a UserAgent.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        JNode shop = UserAgent.parseJSON("{shop:'Corner', items:[{name:apple, price:0.5}, {name:pear, price:0.75}]}");
        System.out.println("pear costs " + shop.findFirst("{name:pear}").get("price").toDouble());
        System.out.println(shop);

        // The expiry date of this build has passed: the constructor prints the notice and leaves the UserAgent unable to send requests.
        new UserAgent();
    }
}
