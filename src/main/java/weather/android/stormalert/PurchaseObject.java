/*
 * A purchase record decoded by Gson from the stored history; toString returns the purchase date,
 * which serves as the list label and dialog title.
 */
package weather.android.stormalert;

public class PurchaseObject { 
	public String PurchaseDate;
	public String Status; 
	public String OrderID;
	public PurchaseObject(String PurchaseDate, String Status, String OrderID){
		this.PurchaseDate = PurchaseDate; 
		this.Status = Status;
		this.OrderID = OrderID;
		
	}
	@Override
	public String toString(){
		return PurchaseDate;
	}

}
