/*
 * Builds timed events from SAX callbacks into a list that the caller owns. Each element whose
 * local name is event, in any letter case, becomes a TimedEvent. Its time attribute, given in
 * seconds, is converted to milliseconds. Elements with a missing or empty id, or with a time that
 * comes out at zero or below, are logged and not added.
 */
package com.alreza.timing;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

final class EventXmlHandler
extends DefaultHandler
{
  private final String ELEMENT_NAME = "event";
  private final String ID_ATTR = "id";
  private final String TIME_ATTR = "time";
  
  /**
   * The caller's list itself, so adds show up there directly; EventScheduler holds the list's lock
   * for the whole parse.
   */
  private ArrayList events;
  
  public EventXmlHandler(final ArrayList aList)
  {
    events = aList;
  }
 
  @Override
  public final void startElement(final String aUri, final String aLocalName, 
                                 final String aQualifiedName, final Attributes aAttributes)
  {
    if(aLocalName.equalsIgnoreCase(ELEMENT_NAME))
    {
      TimedEvent event = new TimedEvent();
      event.id = aAttributes.getValue(ID_ATTR);
      final String time = aAttributes.getValue(TIME_ATTR);
      // A missing or non-numeric time throws inside parseDouble and the element is logged and
      // skipped.
      try {
        // Scaled, then truncated toward zero: "2.5" gives 2500, and "0.0004" gives 0, which the
        // check below rejects.
        event.timeMs = (long)(Double.parseDouble(time) * 1000);
        if(event.id != null && event.id.length() > 0 && event.timeMs > 0)
        {
          events.add(event);
        }
        else
        {
          EngineLog.error("Invalid id or time in timed event XML: " + aAttributes);
        }
      } catch(Exception aException) {
        EngineLog.error("Invalid time in timed event XML: " + time);
      }
    }    
  }
  
}
