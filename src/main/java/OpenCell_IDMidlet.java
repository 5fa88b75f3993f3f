/*
 * A MIDlet that takes four cell identifiers from text fields, fetches that cell's position over
 * HTTP and shows its latitude and longitude on a second form. The constructor builds the three
 * forms and shows the input form. Each GetPosition command starts run on a new thread. run builds
 * the query URL from the field strings, reads the whole response and passes it to parseXml, which
 * uses parseString to cut out the quoted values after lat and lon. The forms and fields are shared
 * by the command callback and the worker thread.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 *
 * 标识:要应用到OpenCellID地图服务，我们需要输入的参数是MNC MCC LAC CELLID，然后连接到<br>
 * http://www.opencellid.org/cell/get?key=OPEN_CELL_ID_SERVER_API_KEY&amp;mnc=MNC&amp;mcc=MCC&amp;lac=LAC&amp;cellid=CELL_ID</br>
 * 将返回XML文件，我们就可以得到当前位置的经纬度
 */
public class OpenCell_IDMidlet extends MIDlet implements CommandListener,Runnable {

	private final Command cmdExit = new Command("Exit", Command.EXIT, 1);

	private final Command cmdLocation = new Command("GetPosition", Command.ITEM, 1);

	private final Command cmdBack = new Command("Back", Command.BACK, 1);

	private final TextField textField_MNC = new TextField("MNC", "91", 32, TextField.DECIMAL);

	private final TextField textField_MCC = new TextField("MCC", "404", 32, TextField.DECIMAL);

	private final TextField textField_LAC = new TextField("LAC", "-1", 32, TextField.DECIMAL);

	private final TextField textField_CELLID = new TextField("CELL_ID", "a481", 32, TextField.ANY);

	private final String s_LAT = "lat";

	private final String s_LON = "lon";

	private Display display = Display.getDisplay(this);

	private Form form_OpenCell_ID,form_lat_lon, form_ConnectingServer;

	public OpenCell_IDMidlet() {

		// init must run first, because the forms stay null until it builds them.
		init();
		display.setCurrent(form_OpenCell_ID);

	}

	public void startApp() {
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		// Calling notifyDestroyed here tells the platform the MIDlet has finished, so the Exit
		// command can end the application by calling destroyApp directly.
		notifyDestroyed();
	}

	private void init() {

		form_OpenCell_ID = new Form("Open Cell ID");

		form_OpenCell_ID.addCommand(cmdExit);

		form_OpenCell_ID.addCommand(cmdLocation);

		form_OpenCell_ID.append(textField_MNC);

		form_OpenCell_ID.append(textField_MCC);

		form_OpenCell_ID.append(textField_LAC);
		
		form_OpenCell_ID.append(textField_CELLID);

		form_OpenCell_ID.setCommandListener(this);

		form_ConnectingServer = new Form("Connecting....");

		form_ConnectingServer.append("Connecting....");

		form_lat_lon = new Form("User Position");

		form_lat_lon.addCommand(cmdBack);

		form_lat_lon.setCommandListener(this);

	}
	/**
	 *
	 * @return 过滤后的字符串
	 *
	 * original:原始字符串 param:要查找的参数 separator:分隔符 返回param
	 * separator之间的字符
	 *
	 */

	private String parseString(String original,String param,String separator)
    {
		int index=-1;
		String result="";
		// Only the first occurrence of the name is used. For example, with original lat="12.5"
		// lon="3.1" and param lat, the value starts after the name plus two characters, leaving
		// 12.5" lon="3.1".
		index=original.indexOf(param);
		// When the name is not found, is at the very start, or has no value closed by the separator
		// after it, the empty string is returned.
		if(index>0 && index+param.length()+2<=original.length())
		{
			//参数名后面跟着 = 和 " 两个字符,所以要+2,让指针指向要读取字符的头个字符处
			original=original.substring(index+param.length()+2,original.length());
			// The separator is searched in the shortened text, so in the example its index is 4
			// and the result is 12.5.
			index=original.indexOf(separator);
			if(index>=0)
				result=original.substring(0,index);
		}
		return result;
	}

	public void commandAction(Command cmd, Displayable dis) {

		if (cmd.equals(cmdExit)) {
			destroyApp(true);
		} else if (cmd.equals(cmdLocation)) {

			// The old lines are cleared so that a repeated request does not add new lines under
			// the previous results.
			form_lat_lon.deleteAll();

			display.setCurrent(form_ConnectingServer);

			// The network work runs on its own thread, so the callback returns at once and the
			// connecting form can be drawn.
			new Thread(this).start();

		}

		else if (cmd.equals(cmdBack)) {

			display.setCurrent(form_OpenCell_ID);
		}
	}
	/**
	 *
	 * @param data Xml 文件 写入到form中
	 */
	private void parseXml(String data) {
		form_lat_lon.append("LAT::>>"+parseString(data, s_LAT, "\""));
		form_lat_lon.append("LON::>>"+parseString(data, s_LON, "\""));
	}


	public void run() {

		HttpConnection httpConn = null;

		InputStream inputStream = null;

		StringBuffer strBuff = new StringBuffer();

		// The field strings are inserted exactly as the user typed them.
		String URL = "http://www.opencellid.org/cell/get?key="
			+ "OPEN_CELL_ID_SERVER_API_KEY" + "&mnc="
			+ textField_MNC.getString() + "&mcc=" + textField_MCC.getString()
			+ "&lac=" + textField_LAC.getString() + "&cellid="
			+ textField_CELLID.getString();

		try {

			httpConn = (HttpConnection) Connector.open(URL,Connector.READ_WRITE);// 读写方式打开

			inputStream = httpConn.openInputStream();

			int i = -1;

			while ((i = inputStream.read()) != -1) {

				// Each byte becomes one char with no charset decoding, which is enough for the
				// ASCII digits being extracted.
				strBuff.append((char) i);

			}

			parseXml(strBuff.toString());

		} catch (IOException ex) {

			ex.printStackTrace();

			// The error text goes to the result form, which the finally block then shows.
			form_lat_lon.append(ex.toString());

		} finally {

			try {

				if (inputStream != null) {

					inputStream.close();
				}

				if (httpConn != null) {
					httpConn.close();
				}

				// This sits in finally, so the position form is shown even after a failed request,
				// then with the error in place of LAT and LON.
				display.setCurrent(form_lat_lon);

			} catch (Exception ex) {

				ex.printStackTrace();
			}

		}

	}

}
