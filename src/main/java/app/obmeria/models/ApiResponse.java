/*
 * Plain data holder for a credit count and an expiry string, which the expiration lookup returns
 * and Gson fills from the JSON reply.
 */
package app.obmeria.models;

public class ApiResponse {
    private String expiry;
    private int credit;

    public ApiResponse() {
    }

    public ApiResponse(int credit, String expiry) {
        setCredit(credit);
        setExpiry(expiry);
    }

    public String getExpiry() {
        return expiry;
    }

    public void setExpiry(String expiry) {
        this.expiry = expiry;
    }

    public int getCredit() {
        return credit;
    }

    public void setCredit(int credit) {
        this.credit = credit;
    }
}
