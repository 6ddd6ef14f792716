package dsml.pipeline;

/** This enum categorizes different types of data in the pipeline */
public enum DataType {

  /**
   * Represents Plain Text data.
   */
  PLAIN_TEXT,
  
  /**
   * Represents Multiline Text data.
   */
  MULTILINE_TEXT,
  
  /**
   * Represents Email data.
   */
  EMAIL,
  
  /**
   * Represents URL data.
   */
  URL,
  
  /**
   * Represents Autonumber data.
   */
  AUTONUMBER,
  
  /**
   * Represents generic Number data.
   */
  NUMBER,
  
  /**
   * Represents positive Number data.
   */
  POSITIVE_NUMBER,
  
  /**
   * Represents decimal data.
   */
  DECIMAL,
  
  /**
   * Represents Percentage data.
   */
  PERCENTAGE,
  
  /**
   * Represents Currency data.
   */
  CURRENCY,
  
  /**
   * Represents Continent data.
   */
  CONTINENT,
  
  /**
   * Represents Country data.
   */
  COUNTRY,
  
  /**
   * Represents State data.
   */
  STATE,
  
  /**
   * Represents District data.
   */
  DISTRICT,
  
  /**
   * Represents City data.
   */
  CITY, 
  
  /**
   * Represents Zipcode data.
   */
  ZIPCODE,
  
  /**
   * Represents Airport data.
   */
  AIRPORT,
  
  /**
   * Represents Latitude data.
   */
  LATITUDE,
  
  /**
   * Represents Longitude data.
   */
  LONGITUDE,
  
  /**
   * Represents Date (Date & Time) data.
   */
  DATE,
  
  /**
   * Represents Duration data.
   */
  DURATION,
  
  /**
   * Represents Decision Box data.
   */
  DECISION_BOX

}
