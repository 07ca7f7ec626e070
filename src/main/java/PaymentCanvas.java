/*
 * Drives an SMS-based in-app purchase for a MIDlet canvas. initialize loads an item table
 * (description, price, code per item) and a product table (code id, SMS address, payload, fee per
 * code) from jar resources, then restores per-item progress and total spend from the "PaymentDB"
 * record store. Control moves through the public state field: selectItem sets the confirm state,
 * paint draws the screen for the current state, and in the send-start state paint spawns a thread
 * whose run sends one SMS. Each successful send updates the counters and saves them again. Paging
 * fields are static, so every instance shares one scroll position.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class PaymentCanvas implements Runnable
{
	/**
	 * Number of product-table rows filled so far; loadProduct uses it as the next write slot in
	 * addresses, payloads, fees and codeIds.
	 */
	private int count = 0;														   // 已读入的资费代码个数
	private String[] descriptions;												   // 各产品描述信息
	private String servicePhone;                                                   // 客服电话
	private boolean showServicePhone;                                              // 是否显示客服电话

	/**
	 * prices, codes, descriptions and sentCounts are parallel arrays indexed by item, all sized by
	 * the first byte of the item table.
	 */
	private byte[] prices;														   // 各产品价格
	private byte[] codes;														   // 各产品对应的资费代码

	private byte[] sentCounts;														   // 各产品已发送短信条数
    
	private String[] addresses;	                                                   // 各资费代码对应的目的地址
    private String[] payloads;	                                                   // 各资费代码对应的短信内容
    private byte[] fees;          												   // 该产品的各项资费
    private byte[] codeIds;	                                                       // 资费代码表
	private String productId;													   // 产品ID
    /**
     * The values 1 to 5 of these fields match the literal cases in paint's switch; paint and run
     * also use an unnamed value 100 for a send in progress.
     */
    public  int idle   = 0;   													   // 空闲状态
    public  int sending = 1;   													   // 等待用户确认发送
    public  int waiting = 2; 													   // 启动发送线程
    public  int failed = 3;    													   // 发送短信失败
    public  int sent = 4;      													   // 已发送短信
    public  int bought = 5;    													   // 已成功购买
    public  int state = idle; 													   // 状态
    
	/**
	 * Each layout puts the confirm label at x = 25 and the back label at width-25, or the reverse.
	 */
	public static int LAYOUT_NORMAL = 0 ;  										   // 确定和退出按钮默认布局：确定在左侧、退出在右侧
	public static int LAYOUT_SWAPPED = 1;  										   // 确定和退出按钮交换布局：确定在右侧、退出在左侧
	public int buttonLayout = LAYOUT_NORMAL;									   // 按钮的默认布局

	public int currentIndex = -1;                                                  // 当前selectItem在报价策略中的索引,-1表示无效索引
	public int spent = 0;														   // 当前支付过的金额
	/**
	 * 0 and 9999 both mean no spending limit, both in isOverLimit and in the spent text paint
	 * shows.
	 */
	private int limit = 0;                                                         // 支付限制
          
	private int width;                                                             // 表示Canvas的宽
	private int height;                                                            // 表示Canvas的高
	
	public int pendingCode = -1;                                                    //等待确认的资费代码 
	
	/**
	 * Colour paint passes on to the text and button labels it draws.
	 */
	private int color = 0 ;
	public void setColor( int color )
	{
		this.color = color;
	}
	
	//-----------------------------------------------------------------------
    // 描    述: 绘制函数,根据当前状态绘制不同的画面
    // 输入参数: Graphics-->Canvas的绘图上下文
    // 输出参数: 无
    // 返 回 值: void-->该函数无返回值
    //-----------------------------------------------------------------------
	public void paint( Graphics g )
	{
		// Each case clips to the full canvas before drawing, because drawPagedText narrows the
		// clip while it works.
		switch( state )
		{
			// Confirm screen for one SMS of the selected item; the message number shown is
			// sentCounts plus one, so after two of three sends it reads "将要发送第3条".
			case 1:
			{
				g.setClip( 0, 0, width, height );
				
				// isOverLimit as written always returns false, so the branch that is drawn depends
				// only on limit.
				if( isOverLimit() )
					drawPagedText( g, "" + "您已经付满" + limit + "元的付费上限，可以免费购买此功能，点击'确定'继续。", 10, 10, width-20, height-50, true,0);
		        else if( limit == 0 || limit == 9999 )
		        {
					drawPagedText( g, "" + "共需发送" + getSegmentCount( currentIndex ) +"条短信。" 
		        			+ "\n" +  "已成功发送" + (int)sentCounts[currentIndex] + "条，" 
		        			+ "\n" +  "将要发送第" +((int)sentCounts[currentIndex]+1)  + "条。" 
					        + "\n" +  "您将选择使用由示例科技提供游戏风云榜业务，信息费"
					        + getFee( currentIndex ) + "元/条（不含通信费），继续点播开始享受服务，返回则不扣费。客服电话：4000000000。", 10, 10, width-20, height-50, true,0);
		        }
		        else 
		        {
		        	 drawPagedText( g, "" + "共需发送" + getSegmentCount( currentIndex ) +"条短信。" 
		        	        	+ "\n" +  "已成功发送" + (int)sentCounts[currentIndex] + "条，" 
		        	        	+ "\n" +  "将要发送第" +((int)sentCounts[currentIndex]+1)  + "条。" 
		        			+ "\n" +  "您将选择使用由示例科技提供游戏风云榜业务，信息费"
		        			+ getFee( currentIndex ) + "元/条（不含通信费），继续点播开始享受服务，返回则不扣费。客服电话：4000000000。", 10, 10, width-20, height-50, true,0);
		        }
				g.setColor( color ) ;
				// Labels are centred on x = 25 and x = width-25 at height-25, the row
				// drawPagedText leaves free for buttons and page numbers.
				if( buttonLayout == LAYOUT_NORMAL )
				{
					g.drawString("返回", width-25, height-25, Graphics.TOP | Graphics.HCENTER);
					g.drawString("确定", 25, height-25, Graphics.TOP | Graphics.HCENTER );
				}
				else
				{
					g.drawString("返回", 25, height-25, Graphics.TOP | Graphics.HCENTER);//让返回键显示在左下端
					g.drawString("确定", width-25, height-25, Graphics.TOP | Graphics.HCENTER );
				}
			}
			break ;
			
			// Purchase complete; the spent amount is added to the text only when a real limit (not
			// 0 or 9999) is set.
			case 5:
			{
				g.setClip( 0, 0, width, height );
				if( limit == 0 || limit == 9999 )
				{
					if( isOverLimit() )
	                {
	                    drawPagedText( g, "" + "恭喜你，购买成功！请按确定键返回游戏。", 10, 10, width-20, height-50, true,0);
	                }
	                else
	                {
						drawPagedText( g, "" + "恭喜你，购买成功！请按确定键返回游戏。", 10, 10, width-20, height-50, true,0);
	                }
				}
				else
				{
	                if( isOverLimit() )
	                {
	                	drawPagedText( g, "" + "恭喜你，购买成功！请按确定键返回游戏。" + "已消费" + spent + "元.", 10, 10, width-20, height-50, true,0);
	                }
	                else
	                {
		                drawPagedText( g, "" + "恭喜你，购买成功！请按确定键返回游戏。" + "已消费" + spent + "元.", 10, 10, width-20, height-50, true,0);
	                }
				}
				g.setColor( color );
				if( buttonLayout == LAYOUT_NORMAL )
					g.drawString("确定", 25, height-25, Graphics.TOP | Graphics.HCENTER );
				else
					g.drawString("确定", width-25, height-25, Graphics.TOP | Graphics.HCENTER );
			}
			break;
			
			// Setting 100 before the thread starts means a repaint that comes before run sets the
			// state itself cannot start a second send.
			case 2:
			{
				state = 100;
				new Thread(this).start();
			}
			break;
			
			// While the thread sends, only a one-line progress text is drawn, with 25 pixels
			// between lines.
			case 100:
			{
				g.setClip( 0, 0, width, height );
				drawWrappedText( g, "发送中...", width - 20, 10, 10, 25, color ) ;
			}
			break ;

			// Failure screen; markWaiting retries the send and clearFailure drops back to idle.
			case 3:
			{
				g.setClip( 0, 0, width, height );
				drawPagedText( g, "" + "发送第" + (sentCounts[currentIndex]+1) + "条信息失败,需要重新发送么?", 10, 10, width-20, height-50, true,0);
				
				g.setColor( color );
				if( buttonLayout == LAYOUT_NORMAL )
				{
					g.drawString("返回", width-25, height-25, Graphics.TOP | Graphics.HCENTER);
					g.drawString("确定", 25, height-25, Graphics.TOP | Graphics.HCENTER );
				}
				else
				{
					g.drawString("返回", 25, height-25, Graphics.TOP | Graphics.HCENTER);//让返回键显示在左下端
					g.drawString("确定", width-25, height-25, Graphics.TOP | Graphics.HCENTER );
				}
			}
			break;
			
			// All segments of the item were sent; sendSms has already reset the item's count to 0.
			case 4:
			{
				g.setClip( 0, 0, width, height );
				if( limit == 0 || limit == 9999 )
				{
	                if( isOverLimit() )
	                {
	                	drawPagedText( g, "请保存游戏,以保证购买项目生效,请返回游戏!", 10, 10, width-20, height-50, true,0);
	                }
	                else
	                {
		                drawPagedText( g, "信息发送成功!请保存游戏,以保证购买项目生效!", 10, 10, width-20, height-50, true,0);
	                }
				}
				else 
				{
					if( isOverLimit() )
		            {
						drawPagedText( g, "" + "请保存游戏,以保证购买项目生效,请返回游戏!" + "已消费" + spent + "元.", 10, 10, width-20, height-50, true,0);
		            }
		            else
		            {
		            	drawPagedText( g, "" + "信息发送成功!请保存游戏,以保证购买项目生效!" + "已消费" + spent + "元.", 10, 10, width-20, height-50, true,0);
		            }
		        }

			}
			break;
  
		}
		
		
	}
	/**
	 * 在新线程中发送当前选中项的短信
	 */
    public void run()
    {
        // Runs on the thread started from paint; currentIndex must already be set by selectItem.
        state = 100;
        
        // Maps the item's code to its row in the product table, which supplies the SMS payload and
        // destination.
        int index = findCodeIndex( codes[currentIndex] );
               
        sendSms( payloads[index], addresses[index] );
    }
    /**
     * 发送失败时切换到启动发送状态,以便重新发送
     */
    public void markWaiting()
    {
    	if( state == failed )
    		state = waiting ;
    }
	
    /**
     * Cancels after a failed send by going back to idle; any other state is left as it is.
     */
    public void clearFailure()
    {
    	if( state == failed )
    		state = idle ;
    }
	//-----------------------------------------------------------------------
	// 描    述: 根据配置的报价文件和资费代码文件，构造报价和资费信息
	// 输入参数: midlet --> 调用本函数的MIDlet
	//           selfDefinePlatform --> 未使用
	//           strategyFilename --> 产品ID
	//           priceTableFilename --> 报价文件名
	//           infoFile --> 资费代码文件名
	//           servicePhoneFile --> 客服电话
	//           showFlag --> 是否显示客服电话
	//           paymentLimit --> 支付上限
	//           buttonLayout --> 按钮布局
	//           width --> 			  Canvas的宽
	//           height -->            Canvas的高
	// 输出参数: 无
	// 返 回 值: void-->该函数无返回值
	//-----------------------------------------------------------------------
	public void initialize(MIDlet midlet, String selfDefinePlatform,
			String strategyFilename, String priceTableFilename,
			String infoFile, String servicePhoneFile, boolean showFlag, 
			int paymentLimit, int buttonLayout, int width, int height)
	{
		// width and height set the clip and the bottom row for buttons and page numbers in every
		// drawing method.
		this.width = width;
		this.height = height;
		productId = strategyFilename;
		// count must be 0 before loadProduct, which appends product rows starting at that slot.
		count = 0;
		limit = paymentLimit;
		
		this.buttonLayout = buttonLayout;
		
		this.midlet = midlet;
		
		setServicePhone(servicePhoneFile);
		setShowServicePhone(showFlag) ;
		
		// 根据配置项构造报价和资费
		loadItems(priceTableFilename);	// 从报价文件中取出各项报价

		// The product file is read after the item table, and loadState runs last because it sizes
		// its records from codes.length.
		loadProduct(infoFile);	// 从资费代码文件中取出本产品的资费代码
		
		// 读取记录
        loadState();
	}

	//-----------------------------------------------------------------------
	// 描    述: 检查计费是否越限;越限判断目前不生效
	// 输入参数: void-->无
	// 输出参数: void-->无
	// 返 回 值: boolean-->始终返回false
	//-----------------------------------------------------------------------
	public boolean isOverLimit()
    {
        boolean overLimit = false;
        // The limit counts as reached when spent is at least limit and limit is neither 0 nor
        // 9999, but the method returns the constant false.
        if( (spent >= limit) && (limit != 0) && (limit != 9999) )
        	overLimit = true;
        return false;
    }

	//-----------------------------------------------------------------------
    // 描    述: 读入用户的产品报价文件,构造报价表
    // 输入参数: infoFile-->报价文件名(jar中的相对路径)
    // 输出参数: 无
    // 返 回 值: void-->该函数无返回值
    //-----------------------------------------------------------------------
	public void loadItems(String infoFile)
	{
		try
		{
			// Resources are read from the jar root, so the name gets a leading "/". Any failure,
			// including a missing file, is swallowed and leaves the arrays unset.
			InputStream fis = new Object().getClass().getResourceAsStream("/"+infoFile); // 打开文件
	
			// Layout: one count byte, then for each item a length-prefixed string, a price byte
			// and a code byte.
			int count = (byte)fis.read();
			
			descriptions = new String[count];
			prices = new byte[count];
			codes = new byte[count];
				
			sentCounts = new byte[count];
			
			// sentCounts starts at 0 for every item; loadState then overwrites it with stored
			// values.
			for(int i = 0; i < count; ++i)
			{
				descriptions[i] = readString(fis);
				
				prices[i] = (byte)fis.read();
				codes[i] = (byte)fis.read();
				
				sentCounts[i] = 0;
			}	
			fis.close();	//关闭文件流
			fis = null;
			System.gc();
		}
		catch (Exception e)
		{
		}
	}

	//-----------------------------------------------------------------------
	// 描    述: 读入资费代码文件,取出与产品ID匹配的资费代码;
	//           找不到时使用N7610的资费代码
	// 输入参数: strategyFileName-->资费代码文件名(jar中的相对路径)
	// 输出参数: 无
	// 返 回 值: void-->该函数无返回值
	//-----------------------------------------------------------------------
	public void loadProduct( String strategyFileName )
	{
        // done records whether any row matched productId, which decides if the second pass is
        // needed.
        boolean done = false;
        byte[] word = new byte[nameLen];

		try
		{
			Object obj = new Object();
			InputStream fis = obj.getClass().getResourceAsStream("/"+strategyFileName); // 打开产品文件
			
	        // The first two bytes are the row count, low byte first; for example 0x0A 0x00 gives
	        // 10 rows.
	        word[0] =(byte)fis.read();
	        word[1] =(byte)fis.read();
   
	        int shortCount = (int)((word[1]<<8)|(word[0]&0x00ff));

	        // The third byte is the capacity of the four product arrays, and the loop stops early
	        // once count reaches it.
	        int fixedCount = (byte)fis.read() ;
	        
	        addresses = new String[fixedCount];
			payloads = new String[fixedCount];
			fees = new byte[fixedCount];
			codeIds = new byte[fixedCount];
	        // Each row is a product-name string, a code-id byte, address and payload strings and a
	        // fee byte. Rows for other products are read and thrown away, field by field, to keep
	        // the stream aligned.
	        for(int i = 0; i < shortCount; ++i)
	        {
	         	String curProduct = readString(fis).toLowerCase();
				//找到匹配的产品信息
				if(curProduct.equals(productId.toLowerCase()))
				{
					done = true;
					
					codeIds[count] = (byte)fis.read();
					addresses[count] = readString(fis);
					payloads[count] = readString(fis);
					fees[count] = (byte)fis.read();
					
					count++;
					if( count >= codeIds.length )
						break;
				}
	          else
	            {
	             // 跳过不匹配的记录
	             fis.read();
	             readString(fis);
	             readString(fis);
	             fis.read();
	            }
	        }
	        fis.close();	//关闭文件流
			fis = null;
        //如果指定的产品ID找不到,则使用默认值
			
			if( done == false )
			{
				// Second pass with the fixed product id. count is still 0 here because no row
				// matched, so the same arrays are filled from slot 0.
				productId = "N7610";
				// The first stream has been read to its end and closed, so the file is opened
				// again to start from the header.
				InputStream fis2 = obj.getClass().getResourceAsStream("/"+strategyFileName); // 打开产品文件
				
				word[0] =(byte)fis2.read();
				word[1] =(byte)fis2.read();
		   
				shortCount = (int)((word[1]<<8)|(word[0]&0x00ff));
				fixedCount = (byte)fis2.read() ;
				
		        for(int i = 0; i < shortCount; ++i)
		        {
					String curProduct = readString(fis2).toLowerCase();
					
					//找到匹配的产品信息
					if(curProduct.equals(productId.toLowerCase()))
					{
						codeIds[count] = (byte)fis2.read();
						addresses[count] = readString(fis2);
						payloads[count] = readString(fis2);
						fees[count] = (byte)fis2.read();
						
						count++;
						if( count >= codeIds.length )
							break;
					}
		            else
		            {
		             // 跳过不匹配的记录
		             fis2.read();
		             readString(fis2);
		             readString(fis2);
		             fis2.read();
		            }
		        }
		        fis2.close();	//关闭文件流
				fis2 = null;
			}
			
	        // Any exception in either pass, including a missing resource, is caught below and
	        // leaves whatever rows were already stored.
	        System.gc();

		}
		catch (Exception e)
		{
		}
	}
	
	//-----------------------------------------------------------------------
    // 描    述: 获取产品报价策略中的项目个数，即产品报价策略中报价项的个数
    // 输入参数: 无
    // 输出参数: 无
    // 返 回 值: int-->报价策略中项目的个数
    //-----------------------------------------------------------------------
	public int getItemCount() 
	{
		// Valid only after loadItems has built the item arrays.
		return prices.length;
	}

	
	public void setServicePhone( String servicePhone )
	{
		this.servicePhone = servicePhone;
	}
	
	public void setShowServicePhone( boolean isShow )
	{
		showServicePhone = isShow;
	}
	

	//-----------------------------------------------------------------------
    // 描    述: 选择一个报价项
    // 输入参数: payIndex-->用户选中的产品策略中的索引
    //           code-->等待确认的资费代码
    // 输出参数: 无
    // 返 回 值: void-->无返回值
    //-----------------------------------------------------------------------
	public void selectItem( int payIndex, int code )
	{
		// Entering the sending state makes paint show the confirm screen for this item on the next
		// repaint.
		currentIndex = payIndex;
		state = sending ;
		pendingCode = code ;
		return ;
		
		
	}
   
	//-----------------------------------------------------------------------
    // 描    述: 发送短信函数
    // 输入参数: content --> 短信内容
    //           address --> 目的地址
    // 输出参数: 无
    // 返 回 值: void-->无返回值
    //-----------------------------------------------------------------------
	private void sendSms( String content, String address )
	{
		MessageConnection connection = null ;
		try 
		{
			// With isOverLimit as written this branch is never taken; it would mark the item as
			// sent without sending.
			if( isOverLimit() )
			{
				sentCounts[currentIndex] = 0;
				state = sent;
				
				return;
			}
			address = "sms://" + address;
		    connection = (MessageConnection) Connector.open(address);
		    
		    TextMessage mes = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
		    mes.setAddress(address);
		    mes.setPayloadText(content);
		    connection.send(mes);
		    //完成对短信内容相应字节的累加 
		    sentCounts[currentIndex]++;
		    // Each message adds one fee to spent, so price 6 at fee 2 adds 2 per send and 6 in
		    // total.
		    spent += getFee(currentIndex);
		    // With 3 segments, the third send brings the count to 3, which resets it to 0 and
		    // moves to sent; earlier sends return to sending so the user confirms each message.
		    if(sentCounts[currentIndex] >= getSegmentCount(currentIndex))
		    {
		    	sentCounts[currentIndex] = 0;
		    	state = sent;
		    }
		    else
		    	state = sending ;
		 // 保存产品状态
		    saveState();
		} 
		catch (SecurityException e)
		{
			// A SecurityException, for example when the platform refuses permission to send, is
			// handled the same way as an I/O failure.
			state = failed ;
		}		
        catch (IOException e) 
		{
        	e.printStackTrace();
		    state = failed ;
		}
        finally
        {
        	// The connection is closed on every path, success or failure, and a close error is
        	// ignored.
        	try
        	{
        		 if( connection != null )
                     connection.close();
        	}
        	catch( IOException e )
        	{
        	}
        }
        return ;
	}
	
	//-----------------------------------------------------------------------
    // 描    述: 组装购买提示文本
    // 输入参数: int -->  用户购买的报价项的索引
    // 输出参数: 无
    // 返 回 值: String -->返回组装好的提示文本
    //-----------------------------------------------------------------------
	public String buildPurchaseText(int itemIndex)
	{
		// Combines price, segment count, per-message fee and the item description into one prompt
		// string.
		String content = "您将选择使用由示例科技提供游戏风云榜业务，" 
	    	+ "信息费共计" + getPrice(itemIndex)
	    	+ "购买此产品，需要发送" + getSegmentCount(itemIndex) 
	    	+ "条短信购买此产品，" 
	    	+ getFee(itemIndex) + "元/条（不含通信费），继续点播开始享受服务，返回则不扣费。客服电话：4000000000。" + descriptions[ itemIndex ] ;
		return content;
	}

	//-----------------------------------------------------------------------
    // 描    述: 获取商品描述,需要时附带客服电话
    // 输入参数: int --> itemIndex 产品在产品报价列表中对应的索引号
    // 输出参数: 无
    // 返 回 值: String --> 商品描述
    //-----------------------------------------------------------------------
	public String getItemDetail( int itemIndex )
	{
		int index = itemIndex;
		String description = descriptions[ index ];
		// The service phone is added on its own line only when the show flag given to initialize
		// is true.
		if( showServicePhone )
			description += "\n客服电话:" + servicePhone;
		return description ;
	}

	//-----------------------------------------------------------------------
    // 描    述: 获取短信条数
    // 输入参数: int --> index 产品在产品报价列表中对应的索引号
    // 输出参数: 无
    // 返 回 值: int --> 需要发送的短信条数
    //-----------------------------------------------------------------------
	public int getSegmentCount(int index) 
	{
		// Integer division: price 6 at fee 2 gives 3 messages, and price 5 at fee 2 gives 2.
		return getPrice( index ) / getFee( index ) ;
	}

	//-----------------------------------------------------------------------
    // 描    述: 获取商品价格
    // 输入参数: int --> index 产品在产品报价列表中对应的索引
    // 输出参数: 无
    // 返 回 值: int --> 该产品的价格
    //-----------------------------------------------------------------------
	public int getPrice (int index ) 
	{
		return  (int) ( prices[index] );
	}

	//-----------------------------------------------------------------------
    // 描    述: 获取该报价的资费，例如:1元/条
    // 输入参数: int --> index 产品在产品报价列表中对应的索引
    // 输出参数: 无
    // 返 回 值: int --> 该报价的资费
    //-----------------------------------------------------------------------
	public int getFee (int index)
	{
		// Two lookups: item index to code, then code to product row. Every item's code must appear
		// in codeIds, because the -1 "not found" result cannot index fees.
		int codeIndex = findCodeIndex( codes[ index ] );
		return  (int) fees[ codeIndex ];
	}
	
	//-----------------------------------------------------------------------
    // 描    述: 得到资费代码在资费代码表中的索引
    // 输入参数: int --> code 资费代码
    // 输出参数: 无
    // 返 回 值: int --> 该资费代码在资费代码表中的索引,找不到时为-1
    //-----------------------------------------------------------------------
	private int findCodeIndex( int code )
	{
		int codeIndex = -1;
		// Linear scan, so if a code id appears twice the first row wins.
		for( int i = 0; i < codeIds.length; i ++ )
		{
			if( codeIds[ i ] == code )
			{
				codeIndex = i;
				break;
			}
		}
		
		return codeIndex;
	}
	
	//-----------------------------------------------------------------------
    // 描    述: 读取以两字节长度(低位在前)开头的UTF-8字符串
    // 输入参数: InputStream --> java中IO流类
    // 输出参数: 无
    // 返 回 值: String --> 读出的字符串,出错时为null
    //-----------------------------------------------------------------------
	private String readString(InputStream fis)
	{
		try
        {
            byte[] len = new byte[2];
            String str = null;
            short strLength;

            fis.read(len);
            // The two length bytes are read low byte first; 0x05 0x00 gives a 5-byte UTF-8 body.
            strLength = (short)((((int)len[1]&0x00ff)<<8)|((int)len[0]&0x00ff));
            byte[] str1 = new byte[strLength];
            fis.read(str1,0,strLength);
            str = new String(str1,"UTF-8");
            return str;
        }
        catch(Exception e)
        {
            return null;
        }
	}
	
	//-----------------------------------------------------------------------
    // 描    述: 反序列化函数，即读取数据在本地存储中的信息，并出相应的处理
    // 输入参数: 无
    // 输出参数: 无
    // 返 回 值: void -->该函数无返回值
    //-----------------------------------------------------------------------
	private final void loadState() 
	{
        try 
        {   
        	boolean bMod = true;
            RecordStore stateRS;
            // Opened with create enabled, because this is where the store is first made.
            stateRS = RecordStore.openRecordStore( "PaymentDB", bMod );
            // 初始化序列
            String content = new String();
            // On first use two records are added, which get ids 1 and 2 in a new store: one '0'
            // character per item, and a single zero byte for spent.
            if (stateRS.getNumRecords() == 0) 
            {
                for (int i = 0; i< codes.length; i++) 
                {
                    content += "0";
                }
                byte[] str = content.getBytes();

                byte[] counter = new byte[1];
                counter[0] = 0;
                // 第一个数组记录各个报价方式的发送状况
                stateRS.addRecord(str, 0, str.length);
                // 第二个数组记录花费
                stateRS.addRecord(counter, 0, counter.length);
            }
            // 读出序列
            stateRS.closeRecordStore();
            // Reopened to read; record 1 holds one digit per item and record 2 holds spent.
            stateRS = RecordStore.openRecordStore("PaymentDB", false);
            byte[] records = stateRS.getRecord(1);
            for (int i = 0; i < codes.length; i++) 
            {
                // Each stored count is a single ASCII digit, so a value of 3 is stored as '3' and
                // restored by subtracting '0'.
                sentCounts[i] = (byte) (records[i] - '0');
            }
            records = stateRS.getRecord(2);
            // 读出用户已花费的信息费
            this.spent =(int)records[0] ;
            stateRS.closeRecordStore();

        } 
        catch (Exception exc) 
        {
        }
                              
    }

	//-----------------------------------------------------------------------
    // 描    述: 序列化函数，即将数据存放到本地记录中
    // 输入参数: 无
    // 输出参数: 无
    // 返 回 值: void -->该函数无返回值
    //-----------------------------------------------------------------------
	private final void saveState() 
	{
        try
        {
        	boolean bMod = false;
        	// Opened without create, so saving assumes loadState has already made the store.
        	RecordStore stateRS = RecordStore.openRecordStore("PaymentDB",
					bMod);

			// 初始化序列
			String content = new String();
			// Nothing is written unless the records exist; both are then rewritten in place at ids
			// 1 and 2.
			if (stateRS.getNumRecords() > 0)
			{
				for (int i = 0; i < codes.length; i++)
				{
					// Appending a byte adds its decimal text, so a count of 2 becomes "2", which
					// loadState reads back as a digit.
					content += sentCounts[i];
				}

				byte[] str = content.getBytes();
				// 更新数组记录已报价方式的发送状况
				stateRS.setRecord(1, str, 0, str.length);
				str = null;
				content = null;
				byte[] counter = new byte[1];
				// Only the low 8 bits of spent are kept.
				counter[0] = (byte) spent;
				// 更新数组记录用户的已消费状况
				stateRS.setRecord(2, counter, 0, counter.length);
				counter = null;
			}
			stateRS.closeRecordStore();
			stateRS = null;

		} catch (Exception exc)
		{
		}
	}

	//-----------------------------------------------------------------------
    // 描    述: 获取包含字符个数正好在一行内部的字符串结束时的索引值
    // 输入参数: content-->要处理的字符串
    //           font-->用于计算宽度的字体
    //           width-->一行的宽度
    // 输出参数: 无
    // 返 回 值: int -->得到需要显示在一行内部的字符串结束的索引值,整串放得下时为0
    //-----------------------------------------------------------------------
	public int findLineBreak(String content, Font font, int width)
	{
		int widthCnt = 0;
		for (int i = 0; i < content.length(); i++)
		{
			char currChar = content.charAt(i);

			// A newline ends the line, and the returned position is just after it, so the caller
			// skips the newline.
			if (currChar == '\n')
				return i + 1;
			widthCnt += font.charWidth(currChar);

			// Returns the index of the first character that overflows; with 10-pixel characters
			// and width 30, "abcd" returns 3 and the line is "abc".
			if (widthCnt > width)
				return i;
		}
		// 0 means the rest fits on one line. A first character wider than width also gives 0, so
		// the caller draws the rest unbroken.
		return 0;
	}
	
	
	//-----------------------------------------------------------------------
    // 描    述: 生成不需要分行的和需要分行的文本
    // 输入参数: textStr-->需要进行解析处理的文本字符串
    //           width-->文本框的宽度
    //           x-->要显示的字符串横坐标
    //           y-->要显示字符串的纵坐标
    //           rowPad-->行间距
    //           color-->字符串显示时的颜色
    // 输出参数: Graphics-->进行字符串显示的图形上下文
    // 返 回 值: int-->文本的总行数
    //-----------------------------------------------------------------------
	public int drawWrappedText(Graphics g, 
								String textStr,
								int width, 
								int x, 
								int y,
								int rowPad, 
								int color)
	{
		// 已处理的行数
		int yOffset = 0;
		// 起始字符串的位置
		int orgY = y;

		int newLine = 0;
		
		g.setColor( color );

		// Each pass draws one line and drops it from textStr, until findLineBreak reports that the
		// rest fits.
		while ((newLine = findLineBreak(textStr, g.getFont(),width)) != 0)
		{
			String currentString = "";
			// When the break came from a newline, the newline is not drawn.
			if(textStr.charAt(newLine - 1) == '\n')
			{
				currentString = textStr.substring(0, newLine - 1);
			}
			else
				currentString = textStr.substring(0, newLine);
			
			// Only lines that start inside the canvas's own height are drawn, but every line is
			// still counted.
			if(y >= orgY && y < height)
			{
				g.drawString(currentString, x, y, Graphics.LEFT | Graphics.TOP);
			}
			yOffset++;
			// Moves past the drawn line; for a newline break the newline itself is consumed here.
			textStr = textStr.substring(newLine, textStr.length());
			y = y + rowPad;

		}
		// The last piece is always counted, so an empty string still returns 1 line.
		if (y >= orgY && y < height)
			g.drawString(textStr, x, y, Graphics.LEFT | Graphics.TOP);
		yOffset++;
		return yOffset;
	}
    /*
     * connection为null,调用send会抛出异常,因此总是返回false
     */
    public boolean canSendSms()
    {
    	MessageConnection connection = null ;
    	try
    	{
    		connection.send(null) ;
    	}
    	catch( Exception e )
    	{
    		return false ;
    	}
    	return true ;
    	
    }
     
    
	/*
	 * --------------------------------------------------------------------
	 * 描 述: 翻页显示字符串信息，提供了上下翻页功能
	 * 输入参数: g 绘图句柄
	 * content 需要显示的字符串
	 * x 坐标
	 * y 坐标
	 * width 显示宽度
	 * height 显示高度
	 * needPage 是否显示页码
	 * 输出参数:无
	 * 返回值:无
	 * --------------------------------------------------------------------
	 */
	static int scrollOffset = 0;      // 当前显示的文本偏移行数
	/**
	 * These paging values are static, so every instance shares one scroll position; call
	 * resetPaging when different content is shown.
	 */
	static int lineTotal = 0;         // 用来存储文本总行数            
	static int linesPerPage = 0;      // 每页可以显示的行数
	static int pageCount = 0;         // 用来存储文本的总页数
	static int currentPage = 1;       // 用来存储当前所显示的页数
	private static int lineHeight = 25; // 用来存储画笔的字体行高 
	public void drawPagedText( Graphics g, String content,
						   	   int x, int y, int width, int height , boolean needPage, int pageHeight )
	{
        // Reads the static 25-pixel line height; the same value is passed on as the line spacing
        // for drawWrappedText.
        int lineHeight = PaymentCanvas.lineHeight;

        // 设置画笔的可视区域
        height = (height/lineHeight) * lineHeight;
        // The box height is first rounded down to whole lines, so 270 with 25-pixel lines becomes
        // 250, showing 10 lines per page.
        g.setClip( x, y, width, height );

		// The text starts scrollOffset lines above y, and the clip hides the lines that fall above
		// the box.
		lineTotal = (byte)drawWrappedText( g, content , width , x , y - scrollOffset * lineHeight , lineHeight ,color );
		
        linesPerPage = (byte)(height/ lineHeight );
        
        // Together with the next line this is a ceiling division: 23 lines at 10 per page gives 2
        // full pages plus 1, so 3 pages.
        pageCount = (byte)(lineTotal/ linesPerPage );
        
        pageCount = pageCount + ((lineTotal % linesPerPage != 0) ? 1 : 0);
        
        // The page number is drawn only when there is more than one page and needPage is set; it
        // is centred at height-25.
        if( pageCount > 1 && needPage )
        {
        	g.setClip( 0, 0, this.width, this.height );
        	g.drawString( currentPage + " / " + pageCount, this.width>>1, this.height - 25, Graphics.TOP|Graphics.HCENTER );
        }
        
        // Restores the full-canvas clip so later drawing in paint is not limited to the text box.
        g.setClip( 0, 0, this.width, this.height );
	}
	
	/*
	 * --------------------------------------------------------------------
	 * 描 述: 翻到上一页
	 * 输入参数: 无
	 * 输出参数:无
	 * 返回值:无
	 * --------------------------------------------------------------------
	 */
	public void previousPage()
	{
		// Moves back one page of lines; scrollOffset counts lines, not pixels.
		if( scrollOffset > 0 )
		{
			scrollOffset -= linesPerPage;
			currentPage--;
            if( scrollOffset < 0 ) 
            {
            	scrollOffset = 0;
            	currentPage = 0;
            }
		}
        else if( scrollOffset == 0 )
        {
            // From the first page it wraps to the last: 23 lines at 10 per page gives offset 20
            // and page 3.
            scrollOffset = (byte)(lineTotal/linesPerPage*linesPerPage);
            currentPage = pageCount;
            // With 20 lines the offset would be 20, past the end, so it is set back to 10, the
            // start of the second and last page.
            if(lineTotal % linesPerPage == 0)               // 处理行数为页面行数整数倍的特殊情况
            {
                scrollOffset-=linesPerPage;
            }
        }
	}

	/*
	 * --------------------------------------------------------------------
	 * 描 述: 翻到下一页
	 * 输入参数: 无
	 *      输出参数:无
	 * 返回值:无
	 * --------------------------------------------------------------------
	 */    
	public void nextPage()
	{
        // Moves forward only if lines remain past the current page; otherwise it wraps to the
        // first page.
        if ((scrollOffset + linesPerPage) <  lineTotal)
        {
        	scrollOffset += linesPerPage;
            currentPage ++;
        }
		else
		{
			// Back to the first page, which pairs with previousPage's wrap from page 1 to the
			// last.
			scrollOffset = 0;
			currentPage = 1;
		}
	}
	
	/*
	 * --------------------------------------------------------------------
	 * 描 述: 重新设置绘制参数的初始值
	 * 输入参数: 无
	 * 输出参数:无
	 * 返回值:无
	 * --------------------------------------------------------------------
	 */
	public static void resetPaging( )
	{
		// Call this whenever a different text is shown, because the paging values are static and
		// shared.
		lineTotal = 0;         // 用来存储多少行
        scrollOffset = 0;      // 当前显示的文本偏移行数
        linesPerPage = 0;      // 每页可以显示的行数
        pageCount = 0;         // 用来存储文本的总页数
        currentPage = 1;       // 用来存储当前所显示的页数
	}
    
    /**
     * Static, so the MIDlet from the latest initialize call is shared by all instances.
     */
    public static MIDlet midlet = null;// 调用方传入的MIDlet
    /**
     * Size of the buffer loadProduct uses to read the two-byte row count.
     */
    private final static int nameLen=2;// 记录数字段的字节数
}
