package com.ixvetro.utils;

import java.util.IdentityHashMap;

/**
 *  Object pool intended for smalls of objects that must be 
 *  accessed from multiple threads. Does not pose any restrictions
 *  on the nature of the objects being pooled.
 *
 */
public class ObjectPool {

  private static int DEFAULT_START_SIZE=64;
  private static int GROWTH_FACTOR=2; 

  private Class type; 
  private Link pool = null;
  private IdentityHashMap inUse = new IdentityHashMap();
  private int startSize;
  private int size;
  private Object lock = new Object();

  public ObjectPool(Class type){
    this(DEFAULT_START_SIZE,type);
  }

  public ObjectPool(int startSize,Class type){
    if (startSize <= 0) 
      throw new IllegalArgumentException("Start size must be > 0");
    this.startSize = startSize;     
    this.type = type;
  }
  
  public void initialize(){
    synchronized (lock){
      if (size == 0) {
        size = startSize;
        fillPool();
      
      }
    }
  }


  public Object getObject(){
    
    Link link = null; 
    
    synchronized (lock){
      if (pool == null){
        size = (size > 0) ? size * GROWTH_FACTOR : startSize;
        fillPool();
      }
      link = pool;
      pool = pool.next;
      link.next = null;
      inUse.put(link.obj,link);
      return link.obj;
    }

  }

  public void releaseObject(Object obj){

    synchronized (lock){
      Link l = (Link) inUse.remove(obj);
      if (l !=null) { 
	l.next = pool;
	pool = l;
      }
    }
  }



  public int size(){
    return size; 
  }


  public int available(){
    return size - inUse.size();
  }

  public Class getObjectType(){
    return type;
  }

  

  protected Object newObject(){
    
    try{
      return type.newInstance();
    }catch(IllegalAccessException e){
      throw new IllegalStateException(e.toString());
    }catch(InstantiationException e1){
    throw new IllegalStateException(e1.toString());
    }
  }

  private void fillPool(){
    synchronized (lock){
      // The pool is empty here, so the objects in use are all that exist; only the rest of size is made.
      for (int i=inUse.size();i < size;i++){
        pool = new Link(newObject(),pool);
      }
    }
  }

  private static class Link{
    Object obj=null;
    Link next=null;
    
    public Link(Object obj,Link next){
      this.obj=obj;
      this.next=next;
    }
  }
}
