package com.vmware.opsmgmt.client.advperfcharts.util;

import com.vmware.opsmgmt.client.advperfcharts.CustomDateTimeUnits;
import com.vmware.opsmgmt.client.advperfcharts.PerformanceInfoQuerySpec;
import com.vmware.vim.binding.vim.HistoricalInterval;
import com.vmware.vim.binding.vim.PerformanceManager;

import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;

/**
 * Utility class used to access the start date, end date and sample interval values of a performance query.
 * Retrieves the data from the historical statistics interval settings and required time period.
 */
public class PerformanceTimeIntervalRetriever
{

   /**
    * Index of the last days interval in historical statistics list.
    * It is provided in ascending order of period lengths in historical statistic list.
    */
   private static final int LAST_DAY_INDEX = 0;
   
   /**
    * Index of the last weeks interval in historical statistics list.
    * It is provided in ascending order of period lengths in historical statistic list.
    */
   private static final int LAST_WEEK_INDEX = 1;
   
   /**
    * Index of the last month interval in historical statistics list.
    * It is provided in ascending order of period lengths in historical statistic list.
    */
   private static final int LAST_MONTH_INDEX = 2;
   
   /**
    * Index of the last year interval in historical statistics list.
    * It is provided in ascending order of period lengths in historical statistic list.
    */
   private static final int LAST_YEAR_INDEX = 3;
   
   /**
    * Maps each custom period unit to the Calendar field that Calendar.add uses when counting back
    * from the current time.
    */
   private static final EnumMap<CustomDateTimeUnits, Integer> CUSTOM_DATE_TO_CALENDAR = new EnumMap<CustomDateTimeUnits, Integer>(CustomDateTimeUnits.class);
   
   static {
      CUSTOM_DATE_TO_CALENDAR.put(CustomDateTimeUnits.HOUR, Calendar.HOUR);
      CUSTOM_DATE_TO_CALENDAR.put(CustomDateTimeUnits.DAY, Calendar.DATE);
      CUSTOM_DATE_TO_CALENDAR.put(CustomDateTimeUnits.WEEK, Calendar.WEEK_OF_YEAR);
      CUSTOM_DATE_TO_CALENDAR.put(CustomDateTimeUnits.MONTH, Calendar.MONTH);
   }
   
   /**
    * Historical statistics list from vCenter Performance Manager.
    */
   private HistoricalInterval[] _historicalIntervals;
   
   /**
    * Query parameter defining the start date of a performance query.
    */
   private Date _startDate;
   
   /**
    * Query parameter defining the end date of a performance query.
    */
   private Date _endDate;
   
   /**
    * Query parameter defining the sample interval of a performance query.
    */
   private int _sampleInterval;
   
   /**
    * Flag to indicate whether the performance provider supports summary statistics.
    */
   private boolean _available;


   /**
    * Constructor of the class.
    * 
    * @param historicalIntervals list of historical statistic intervals of performance query.
    * @param params settings of the query.
    * @param summary details about the performance manager.
    */
   PerformanceTimeIntervalRetriever(final HistoricalInterval[] historicalIntervals, 
      final PerformanceInfoQuerySpec params,
      final PerformanceManager.ProviderSummary summary)
   {
      _historicalIntervals = historicalIntervals;
      // When summary statistics are unsupported, nothing below is computed and the getters return
      // null dates and a sample interval of -1.
      _available = summary.summarySupported;
      if (_available) {
         // HISTORICAL_STATS and REALTIME are rejected with IllegalStateException. The fixed
         // periods pick their entry by position, so the historical interval array must hold at
         // least four entries in ascending order of period length.
         switch(params.interval) {
            case HISTORICAL_STATS:
               throw new IllegalStateException();
            case LAST_DAY:
               retrieveData(LAST_DAY_INDEX);
               break;
            case LAST_WEEK:
               retrieveData(LAST_WEEK_INDEX);
               break;
            case LAST_MONTH:
               retrieveData(LAST_MONTH_INDEX);
               break;
            case LAST_YEAR:
               retrieveData(LAST_YEAR_INDEX);
               break;
            case RAW_DATA_FEED:
               // Raw data takes the sampling period of the first, shortest interval and sets no
               // start or end date.
               final HistoricalInterval chosenInterval = _historicalIntervals[0];
               _sampleInterval = chosenInterval.samplingPeriod;
               _startDate = null;
               _endDate = null;
               break;
            case REALTIME:
               throw new IllegalStateException();
            case CUSTOM:
               // -1 marks that custom ranges choose no sampling period.
               _sampleInterval = -1;
               // A relative period needs both a unit and a non-zero count. Otherwise the explicit
               // start and end dates of the query are used as given.
               if (params.customPeriodUnits != null && params.customPeriodUnitsCount != 0) {
                  Calendar startDate = Calendar.getInstance();
                  // Counts back from now. For example, unit WEEK with count 2 gives a start date
                  // two weeks before the current time.
                  startDate.add(CUSTOM_DATE_TO_CALENDAR.get(params.customPeriodUnits), -1 * params.customPeriodUnitsCount);
                  _startDate = startDate.getTime();
                  _endDate = new Date();
               } else {
                  _startDate = params.startDate;
                  _endDate = params.endDate;    
               }
               break;
         }      
      }
   }


   /**
    * @return desired start date of the query.
    */
    public Date getStartDate()
    {
        return _available ? _startDate : null;
    }


    /**
     * @return desired end date of the query.
     */
    public Date getEndDate() 
    {
        return _available ? _endDate : null;
    }


   /**
    * @return the sample interval of performance manager in seconds. For custom intervals the sample internal is -1.
    */
    Integer getSampleInterval() 
    {
       if(_available) {
          return _sampleInterval;
       } else {
          return -1;
       }
    }


    /**
     * Retrieves the data from the historical statistics interval settings and required time period.
     * 
     * @param historicalIntervalIndex index of the list of the historical interavls.
     */
    private void retrieveData(int historicalIntervalIndex)
    {
      final HistoricalInterval chosenInterval = _historicalIntervals[historicalIntervalIndex];
      _sampleInterval = chosenInterval.samplingPeriod;
      _endDate = new Date();
      Calendar startDate = Calendar.getInstance();
      // The interval length is in seconds. For example, a length of 86400 puts the start date one
      // day before now.
      startDate.add(Calendar.SECOND, -1 * chosenInterval.length);
      _startDate =  startDate.getTime();
    }
    
}
